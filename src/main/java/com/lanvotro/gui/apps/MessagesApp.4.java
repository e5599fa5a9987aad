package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.client.NotificationCenter;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;

/** Conversations + transcript. */
public final class MessagesApp extends AppScreen {

	private int SHELL      = 0xFF0F1218;
	private int PANE       = 0xFF1A1F2A;
	private int PANE_HI    = 0xFF242A38;
	private int INK        = 0xFFF5F7FB;
	private int INK_SOFT   = 0xFFA3ACBC;
	private int INK_FAINT  = 0xFF79839A;
	private int HUE        = 0xFF26E682;
	private int HUE_INK    = 0xFF26E682;
	private int ON_HUE     = 0xFF0B1016;
	private int DANGER     = 0xFFFF5A5F;

	private record Convo(String ref, String title, String blurb, long stamp, int pending,
						 boolean crew, String faceBits, UUID faceId, int heads, boolean live) {}

	private UUID  openCrewId = null;

	private boolean pickedMsgMine = false;
	private boolean pickedMsgInCrew = false;
	private UUID    pickedMsgCrewId = null;
	private String  pickedMsgNumber = null;

	private final Motion.Scroll listRail   = new Motion.Scroll();
	private final Motion.Scroll talkRail = new Motion.Scroll();
	private int listOff = 0;
	private int talkOff = 0;

	private PillField writerField = null;
	private PillField dialField   = null;
	private PillField crewNameField = null;
	private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();

	private final Map<String, UUID> readUpTo = new HashMap<>();
	private final Map<java.util.UUID, int[]> watchDots = new HashMap<>();

	private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

	private GalleryPhoto outboundPhoto = null;

	/**
	 * Returns the vertical space the reaction row uses: 15 when pills are drawn, 0 for no
	 * reactions or a deleted message.
	 */
	private int paintReactions(AppContext ui, int ax, int ap, int aw, ChatMessage msg) {
		if (msg.reactions().isEmpty() || msg.deleted()) return 0;
		GuiGraphics gfx = ui.graphics();
		Map<String, Integer> tally = tallyReactions(msg);
		int px = ax + 6;
		int py = ap + 1;
		for (var entry : tally.entrySet()) {
			String face = entry.getKey() + (entry.getValue() > 1 ? " " + entry.getValue() : "");
			int pw = ui.font().width(face) + 10;
			pill(gfx, px, py, pw, 12, PANE);
			draw(ui, face, px + 5, py + 2, INK);
			px += pw + 3;
			// Stops once the row runs past the bubble's right edge. The pill that crosses the edge
			// is still drawn.
			if (px > ax + aw) break;
		}
		return 15;
	}

	private static void starGlyph(GuiGraphics gfx, int cx, int cy, int color) {
		gfx.fill(cx + 3, cy, cx + 4, cy + 7, color);
		gfx.fill(cx, cy + 3, cx + 7, cy + 4, color);
		gfx.fill(cx + 1, cy + 1, cx + 6, cy + 6, color);
	}

	private boolean hasLivePost(AppContext ui, UUID authorId) {
		return postOf(ui, authorId) != null;
	}

	/**
	 * Prefix keeps private numbers and group ids in separate key spaces, so "p:x" and "g:x" never
	 * collide in readUpTo or the pinned set.
	 */
	private static String convoTag(boolean crew, String ref) { return (crew ? "g:" : "p:") + ref; }

	/**
	 * Unread count for a conversation row. Spy numbers and groups the owner is no longer a member
	 * of always report zero, so watching a conversation never shows a badge.
	 */
	private int owedIn(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
		if (!crew && isSpyNumber(ref)) return 0;
		if (crew) {
			GroupView pack = crewOf(ui, safeUuid(ref));
			if (pack != null && !pack.members().contains(ui.ownerId())) return 0;
		}
		// A missing read pointer is passed through as null, which counts against the whole log.
		return ChatRegras.devidas(log, ui.ownerId(), readUpTo.get(convoTag(crew, ref)));
	}

	/**
	 * Records the newest message id as read for this conversation and sends a server read mark
	 * only when that id changed. Marking also requires the log to hold at least one message owed
	 * to the owner; the read pointer is still advanced when nothing is owed.
	 */
	private void settleRead(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
		UUID tail = ChatRegras.ultimoId(log);
		// An empty log has no tail, so nothing is marked and the stored read pointer is left
		// untouched.
		if (tail == null) return;
		String tag = convoTag(crew, ref);
		// Passing null as the read pointer counts every message owed in the log, not just those
		// after the local pointer, so the server call fires whenever anything is owed.
		boolean owed = ChatRegras.devidas(log, ui.ownerId(), null) > 0;
		// Comparing against the stored tail keeps the server call and the notification clear from
		// repeating on every frame the conversation stays open.
		if (!tail.equals(readUpTo.get(tag))) {
			if (owed && crew) DeviceClient.markChatGroupRead(ui.ownerId(), ref);
			else if (owed)    DeviceClient.markChatPrivateRead(ui.ownerId(), ref);
			NotificationCenter.markReadByRef("Messages", ref);
		}
		readUpTo.put(tag, tail);
	}

	/**
	 * Returns null for a null or malformed id instead of throwing, so callers can treat both the
	 * same as "no group".
	 */
	private static UUID safeUuid(String raw) {
		try { return raw == null ? null : UUID.fromString(raw); }
		catch (IllegalArgumentException e) { return null; }
	}

	private static boolean isSpyNumber(String digits) { return digits != null && digits.startsWith("op:"); }

	private boolean isStuck(Convo cv) { return stuck.contains(convoTag(cv.crew(), cv.ref())); }

	/**
	 * Deleting is allowed for the message's own sender and for the staff eye role in any chat.
	 * Otherwise only group admins may delete, and only inside a group.
	 */
	private boolean mayWipe(AppContext ui) {
		if (pickedMsgMine || ui.snapshot().ehOlhoDaEquipe()) return true;
		if (!pickedMsgInCrew) return false;
		GroupView pack = crewOf(ui, pickedMsgCrewId);
		return pack != null && pack.admins().contains(ui.ownerId());
	}

	/**
	 * A group pick is view-only when the owner is watching that group as staff without being a
	 * member. A private pick is view-only when the number is a spy number.
	 */
	private boolean viewOnlyPick(AppContext ui) {
		return pickedMsgInCrew
				? isWatching(ui, crewOf(ui, pickedMsgCrewId))
				: isSpyNumber(pickedMsgNumber);
	}

	/**
	 * Drops the text field before painting the banner so a hidden writer cannot keep input focus.
	 */
	private void paintViewOnly(AppContext ui, int ax, int ap, int aw, int ah) {
		if (writerField != null) { dropField(ui, writerField); writerField = null; }
		int wy = ap + ah - 44;
		GuiGraphics gfx = ui.graphics();
		gfx.fill(ax, wy, ax + aw, wy + 44, SHELL);
		roundedPanel(gfx, ax + 12, wy + 6, aw - 24, 32, 12,
				blend(SHELL, DANGER, 45), 0);
		drawCentered(ui, "Moderation \u00b7 view only", ax, wy + 22 - 4, aw, DANGER);
	}

	/**
	 * Counts each reaction face once per reactor, in first-seen order. For example, three users
	 * reacting with the same face give one entry with count 3, shown as "face 3".
	 */
	private static LinkedHashMap<String, Integer> tallyReactions(ChatMessage msg) {
		LinkedHashMap<String, Integer> acc = new LinkedHashMap<>();
		for (String face : msg.reactions().values()) acc.merge(face, 1, Integer::sum);
		return acc;
	}

	/**
	 * Watching means staff looking at a group the owner is not a member of. A null group is never
	 * watched.
	 */
	private boolean isWatching(AppContext ui, GroupView pack) {
		return pack != null && ui.snapshot().ehOlhoDaEquipe()
				&& !pack.members().contains(ui.ownerId());
	}

	/**
	 * Left edge of the 56 px Delete pill, with a 20 px right margin.
	 */
	private static int watchWipeX(int ax, int aw) {
		return ax + aw - 56 - 20;
	}

	/**
	 * Top of the transcript: a 46 px bar, plus 24 for the moderation strip while watching, plus 2.
	 * With ap=0 that is 48 normally and 72 when watching.
	 */
	private static int crewBodyTop(int ap, boolean spying) {
		return ap + 46 + (spying ? 24 : 0) + 2;
	}

	private void paintCrew(AppContext ui, int ax, int ap, int aw, int ah,
						   int mx, int my) {
		GuiGraphics gfx = ui.graphics();
		GroupView pack = crewOf(ui, openCrewId);
		boolean watching = isWatching(ui, pack);
		int barH = 46;
		String crewLabel = pack != null ? pack.name() : "Group";
		String crewPic = pack != null ? pack.photo() : null;
		UUID crewKey = pack != null ? pack.groupId() : null;
		String caption = pack != null
				? pack.members().size() + (pack.members().size() == 1 ? " member" : " members")
				: "loading\u2026";

		paintConvoBar(ui, ax, ap, aw, crewLabel, caption, crewPic, crewKey,
				false, false, 1);
		int barMid = ap + barH / 2;

		glyphBtn(gfx, glyphBtnCx(ax, aw, 0), barMid, false, mx, my);
		dotsGlyph(gfx, glyphBtnCx(ax, aw, 0), barMid, INK);

		if (watching) {
			int pw = 56;
			int px = watchWipeX(ax, aw);
			int py = ap + barH + 5;
			roundedPanel(gfx, ax + 12, ap + barH + 2, aw - 24, 18,
					9, blend(SHELL, DANGER, 45), 0);
			draw(ui, fit(ui.font(), "Moderation \u00b7 view only", px - (ax + 22)),
					ax + 22, ap + barH + 8, DANGER);
			pill(gfx, px, py, pw, 12, DANGER);
			textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), "Delete", px + pw / 2, py + 3, 0.85f, 0xFFFFFFFF);
		}

		// Watchers never mark a group read, so staff viewing does not clear members' unread state.
		if (pack != null && !watching) {
			settleRead(ui, true, pack.groupId().toString(), pack.messages());
		}

		int wy = ap + ah - 44;
		boolean crewArmed = (writerField != null && !writerField.getValue().isBlank())
				|| outboundPhoto != null;
		if (watching) paintViewOnly(ui, ax, ap, aw, ah);
		else paintWriter(ui, ax, ap, aw, ah, crewArmed);

		int lid = crewBodyTop(ap, watching);
		int ab = wy - 2;
		gfx.fill(ax, lid, ax + aw, ab, SHELL);
		scissorLogical(ui, ax, lid, ax + aw, ab);

		gfx.pose().pushPose();
		gfx.pose().translate(0, -talkOff, 0);
		int cursor = lid + 4;
		java.util.UUID meId = ui.snapshot().ownerId();
		// Dot positions are rebuilt on every paint because they depend on the current layout.
		watchDots.clear();

		if (pack != null && pack.messages().isEmpty()) {
			paintVoid(ui, ax, lid + 40, aw, "Group created", "Send the first message to the group.", 0);
		}

		if (pack != null) {
			String lastName = null;
			long lastDay = Long.MIN_VALUE;
			for (ChatMessage msg : pack.messages()) {
				boolean byMe = msg.senderId().equals(meId);

				long day = dayOf(msg.gameTime());
				if (day != lastDay) {
					cursor = paintDateChip(ui, ax, cursor, aw, day);
					lastDay = day;
					// Resetting the last sender at each date chip forces the name to be repeated
					// under a new day.
					lastName = null;
				}

				if (!byMe && !Objects.equals(msg.senderName(), lastName)) {
					draw(gfx, Fonts.bold(), fit(ui.font(), msg.senderName(), aw - 40), ax + 16, cursor, HUE_INK);
					cursor += 12;
					lastName = msg.senderName();
				}
				// The owner's own bubble breaks a run, so the next incoming message shows its
				// sender name again.
				if (byMe) lastName = null;
				int ap2 = cursor;
				int msgTop = cursor;
				cursor = withBubbleEntry(ui, msg, cursor, () -> paintBubble(ui, ax, msgTop, aw, msg, byMe, mx, my));
				if (watching && msg.id() != null) {
					// Bubble height excludes the 7 px gap withBubbleEntry adds below it. The dot
					// is centred on the bubble but kept at least 10 px below its top.
					int boxH = cursor - ap2 - 7;
					int dx = byMe ? ax + 12 : ax + aw - 12;
					int dy = ap2 + Math.max(10, boxH / 2);
					// Positions are stored in translated content space, before the -talkOff scroll
					// is applied.
					watchDots.put(msg.id(), new int[]{dx, dy});
					disc(gfx, dx, dy, 8, withAlpha(DANGER, 45));
					crossGlyph(gfx, dx - 4, dy - 4, DANGER);
				}
			}
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(talkRail, lid, ab, cursor - lid);

		List<ChatMessage> shown = pack == null ? List.of() : pack.messages();
		keepAtEnd(lid, ab, cursor - lid, shown);
		if (pack != null) wantHistory(ui, "g:" + pack.groupId(), shown, false);
	}

	/**
	 * Vertical layout of the start screen, chained so each block follows the previous one. With
	 * ap=0: the group card is at 42, the dial card at 94, and the contact list at 174.
	 */
	private static int startCrewY(int ap) { return ap + 38 + 4; }
	private static int startDialY(int ap) { return startCrewY(ap) + 52; }
	private static int startListTop(int ap) { return startDialY(ap) + 58 + 22; }

	private void paintStart(AppContext ui, int ax, int ap, int aw, int ah, int mx, int my) {
		GuiGraphics gfx = ui.graphics();
		paintCrest(ui, ax, ap, aw, "New chat", null, 0);

		int cr = startCrewY(ap);
		roundedPanel(gfx, ax + 12, cr, aw - 24, 44, 12, PANE, 0);
		disc(gfx, ax + 30, cr + 22, 15, HUE);
		crewGlyph(gfx, ax + 22, cr + 16, ON_HUE);
		draw(gfx, Fonts.bold(), "New group", ax + 54, cr + 12, INK);
		draw(ui,  "Bring people together in one chat", ax + 54, cr + 25, INK_SOFT);

		int dy = startDialY(ap);
		roundedPanel(gfx, ax + 12, dy, aw - 24, 50, 12, PANE, 0);
		draw(gfx, Fonts.bold(), "Message a number", ax + 24, dy + 9, INK);
		pill(gfx, ax + 24, dy + 22, aw - 48 - 44, 22, PANE_HI);
		needDialField(ui, ax + 34, dy + 27, aw - 92 - 44 + 20, 12);
		ghostText(ui, dialField, "Phone number", ax + 44, dy + 27);
		pill(gfx, ax + aw - 62, dy + 22, 38, 22, HUE);
		drawCentered(ui.graphics(), Fonts.bold(), "Go", ax + aw - 62, dy + 28, 38, ON_HUE);

		draw(gfx, Fonts.bold(), "Contacts", ax + 16, dy + 58 - 2, INK_SOFT);

		int sy = startListTop(ap);
		int ab = ap + ah;
		scissorLogical(ui, ax, sy, ax + aw, ab);

		gfx.pose().pushPose();
		gfx.pose().translate(0, -listOff, 0);
		int cursor = sy;
		List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
		String digits = dialField != null ? dialField.getValue() : "";
		// Filters contacts by a substring of their raw stored number. Contacts with a null number
		// only match a blank query.
		if (digits != null && !digits.isBlank()) {
			book.removeIf(contact -> {
				String numStr = contact.number() == null ? "" : contact.number();
				return !numStr.contains(digits);
			});
		}
		book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));

		if (book.isEmpty()) {
			paintVoid(ui, ax, cursor + 10, aw,
					digits != null && !digits.isBlank() ? "No matching number" : "No contacts",
					digits != null && !digits.isBlank()
							? "Check the number you typed."
							: "Add contacts in the Contacts app.", 0);
			cursor += 120;
		} else {
			for (ContactView ct : book) {
				cursor = paintPickRow(ui, ax, cursor, aw, labelOf(ct),
						Numbers.formatar(ct.number()), ct.photo(), ct.contactId(), null);
			}
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(listRail, sy, ab, cursor - sy);
	}

	private int paintPickRow(AppContext ui, int ax, int ay, int aw, String name,
							 String sub, String face,
							 java.util.UUID faceId, Boolean multiChecked) {
		GuiGraphics gfx = ui.graphics();
		boolean checked = multiChecked != null && multiChecked;
		// Hit test subtracts listOff because rows are drawn in scrolled space but the cursor is in
		// screen space.
		boolean hover = underCursor(ax + 12, ay + 3 - listOff, aw - 24, 40);
		int fill = checked ? PANE_HI
				: rowFill(heatId(3, faceId == null ? name.hashCode() : faceId.hashCode()), hover);
		boolean pressed = squeezeOn(ui, hover, ax + aw / 2, ay + 24);
		roundedPanel(gfx, ax + 12, ay + 3, aw - 24, 40, 12, fill, 0);
		paintFaceOn(ui, name, face, faceId, ax + 24, ay + 9, 30, fill);

		// Reserves 24 more px for the check disc only in multi-select mode, which is when
		// multiChecked is non-null.
		int textW = aw - 90 - (multiChecked != null ? 24 : 0);
		draw(gfx, Fonts.bold(), fit(ui.font(), name, textW), ax + 66, ay + 13, INK);
		if (sub != null) {
			draw(ui,  fit(ui.font(), sub, textW), ax + 66, ay + 26, INK_SOFT);
		}
		if (multiChecked != null) {
			int bx = ax + aw - 42;
			int by = ay + 24 - 10;
			disc(gfx, bx + 9, by + 9, 9, checked ? HUE : PANE_HI);
			if (checked) {
				checkGlyph(gfx, bx + 6 - 3, by + 7 - 3, ON_HUE);
			}
		}
		squeezeOff(ui, pressed);
		// Each row takes a fixed 48 px: a 40 px panel plus 8 px spacing.
		return ay + 48;
	}

	private static void crewGlyph(GuiGraphics gfx, int ax, int ay, int color) {
		disc(gfx, ax + 5, ay + 3, 3, color);
		gfx.fill(ax + 1, ay + 7, ax + 10, ay + 11, color);
		disc(gfx, ax + 12, ay + 4, 3, color);
		gfx.fill(ax + 9, ay + 8, ax + 16, ay + 11, color);
	}

	private static int crewNewListTop(int ap) {
		return ap + 38 + 4 + 44 + 22;
	}

	private void paintCrewNew(AppContext ui, int ax, int ap, int aw, int ah,
							  int mx, int my) {
		GuiGraphics gfx = ui.graphics();
		// Create is enabled only when the group has a non-blank name and at least one selected
		// number.
		boolean canMake = crewNameField != null && !crewNameField.getValue().isBlank()
				&& !crewDraftNumbers.isEmpty();
		paintCrest(ui, ax, ap, aw, "New group", "Create",
				canMake ? HUE_INK : INK_FAINT);

		int nameY = ap + 38 + 4;
		draw(ui,  "Group name", ax + 20, nameY, INK_SOFT);
		pill(gfx, ax + 12, nameY + 12, aw - 24, 28, PANE_HI);
		needCrewNameField(ui, ax + 24, nameY + 21, aw - 48, 12);
		ghostText(ui, crewNameField, "Name your group", ax + 34, nameY + 21);

		int picked = crewDraftNumbers.size();
		draw(gfx, Fonts.bold(), "Members", ax + 20, nameY + 48, INK_SOFT);
		String stat = picked + " selected";
		drawRight(ui, stat, ax + aw - 20, nameY + 48,
				picked > 0 ? HUE_INK : INK_FAINT);

		int rosterY = crewNewListTop(ap);
		int ab = ap + ah;
		scissorLogical(ui, ax, rosterY, ax + aw, ab);
		gfx.pose().pushPose();
		gfx.pose().translate(0, -listOff, 0);
		int cursor = rosterY;
		List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
		book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
		if (book.isEmpty()) {
			paintVoid(ui, ax, cursor + 10, aw, "No contacts",
					"Save someone in the Contacts app first.", 0);
			cursor += 120;
		}
		for (ContactView ct : book) {
			cursor = paintPickRow(ui, ax, cursor, aw, labelOf(ct),
					Numbers.formatar(ct.number()), ct.photo(), ct.contactId(),
					crewDraftNumbers.contains(ct.number()));
		}
		gfx.pose().popPose();
		semRecorte(ui);
		closeRail(listRail, rosterY, ab, cursor - rosterY);
	}

	private static int crewToolsY(int ap) { return ap + 38 + 108; }

	private static boolean crewHasPhotos(GroupView pack) {
		return pack.messages().stream().anyMatch(MessagesApp::carriesPhoto);
	}

	private static List<ChatMessage> crewPhotos(GroupView pack) {
		return pack.messages().stream().filter(MessagesApp::carriesPhoto).toList();
	}

	/**
	 * Roster start below the group tools: 40 more when tool buttons are shown, then 74 with a
	 * photo strip or 22 without. With ap=0 and tools shown, that is 146+40+74=260.
	 */
	private static int crewRosterTop(int ap, GroupView pack, boolean withTools) {
		int ry = crewToolsY(ap) + (withTools ? 40 : 0);
		return ry + (crewHasPhotos(pack) ? 74 : 22);
	}
}
