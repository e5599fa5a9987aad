package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.DeviceLayout;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MessagesApp extends AppScreen {

	/* Screens of the app; each carries a rail index and whether it is shown as a modal. */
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

	/* Destructive actions that go through a confirmation first. */
	private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }

	/* Talks is the chats list, Moments the stories feed, Dials the call screen. */
	public enum Deck { TALKS, MOMENTS, DIALS }

	/* Filter chips at the top of the talks list. */
	public enum Sieve { EVERY, PENDING, CREWS }

	/* Palette: shell, raised panes, text, soft text, accent, text on the accent and the unread dot. */
	private int SHELL = 0xFF0F1218;
	private int PANE_HI = 0xFF242A38;
	private int INK = 0xFFF5F7FB;
	private int INK_SOFT = 0xFFA3ACBC;
	private int HUE = 0xFF26E682;
	private int ON_HUE = 0xFF0B1016;
	private int PENDING_DOT = 0xFF26E682;

	/* Scene currently shown; defaults to the talks inbox. */
	private Scene scene = Scene.INBOX;

	/* Top-level deck selected in the tab bar. */
	private Deck deck = Deck.TALKS;

	/* Active inbox sieve chip. */
	private Sieve sieve = Sieve.EVERY;

	/* Number of the open DM. */
	private String openDmNumber = null;

	/* Which crew is open, by UUID. */
	private UUID openCrewId = null;
	/* Body text of the message picked on the long-press sheet. */
	private String pickedMsgText = "";
	/* Whose story the reel shows, by author UUID. */
	private UUID reelAuthorId = null;

	/* Independent rolls so the talks list and a chat transcript don't fight for one offset. */
	private final Motion.Scroll listRail = new Motion.Scroll();
	private final Motion.Scroll talkRail = new Motion.Scroll();

	/* List scroll offset and the vertical band of the draggable rail, used by the click handlers. */
	private int listOff = 0;
	private int railTop = 0, railBottom = 0;

	/* Pointer-down state for the press/hold on bubbles & cards, finger-drag to scroll, and detecting a parked still-hold vs a flick. */
	private boolean holding = false;
	private double holdX, holdY;
	/* Accumulated drag distance this gesture — past a little, it's a scrub, not a still press. */
	private double dragDist = 0;
	/* Which rail got grabbed.  Captured at press time so a drag that walks off-target can't grab the wrong list. */
	private Scene holdScene = null;

	/* Transient feel state: when each bubble first appeared and per-conversation read marks. */
	private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
	private final HashMap<UUID, Long> readMark = new HashMap<>();

	/* Live search field state in the talks inbox. */
	private boolean finderOpen = false;
	private String finderText = "";

	/* Message composer input, and the field for editing a picked message. */
	private PillField writerField = null;
	private PillField tweakField = null;

	/* Inputs for the dialer, group name, status text and inbox search. */
	private PillField dialField = null;
	private PillField crewNameField = null;
	private PillField postField = null;
	private PillField finderField = null;

	/* Pins the transcript to the newest bubble when a chat opens. */
	private boolean jumpToEnd = false;

	/* ---- own status draft ---- */
	private GalleryPhoto postPhoto = null;  // picked photo, or null for a text status
	private int postToneIdx = 0;            // backdrop palette index, when it's a text status
	private long postFlashAt = 0L;          // ms of the last publish

	/* Reply box on the status reel. */
	private PillField reelReplyField = null;

	/* Find-in-chat field. */
	private PillField talkFinderField = null;

	/* Muted and pinned conversation tags, persisted by MarcasDoMensageiro. */
	private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
	private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

	/* Who opened the settings pane; where its back arrow lands. */
	private Scene prefsBackScene = Scene.INBOX;
	/* A photo picked for the next send; sends as an image bubble with the field as its caption. */
	private GalleryPhoto outboundPhoto = null;

	/* Prefilled value for the group name field, consumed when the field is created. */
	private String crewNameSeed = "";

	/* One unsent line per transcript, so bouncing between chats doesn't eat what you typed. In-memory only. */
	private String writerDraft = "";
	private final Map<String, String> draftByConvo = new HashMap<>();

	private record Convo(String ref, String title, String blurb, long stamp,
						 int pending, boolean crew, String faceBits, UUID faceId, int heads, boolean live) {}

	/* Click handler for one scene. */
	private interface Tap { boolean hit(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah); }
	private final EnumMap<Scene, Tap> taps = new EnumMap<>(Scene.class);

	/* Shared text-field look for app-local forms. */
	private static final class PillField extends TextField {
		/* Color of the one-pixel line drawn over the field's bottom edge. */
		int coverArgb = 0xFF242A38;

		/* Keeps only digits from inserted text. */
		boolean soNumero = false;

		@Override
		public void insertText(String texto) {
			super.insertText(soNumero ? Numbers.soDigitos(texto) : texto);
		}

		PillField(Font fonte, int x, int y, int w, int h, Component dica, DeviceTheme tema) {
			super(fonte, x, y, w, h, dica, tema);
			this.transparentBg = true;
			this.setHint(null);
		}

		@Override
		public void renderWidget(GuiGraphics gfx, int hx, int hy, float pt) {
			super.renderWidget(gfx, hx, hy, pt);
			// Cover the bottom edge line with the field's cover color.
			gfx.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), coverArgb);
		}
	}

	/* Publishes the own status: a photo with caption, or text on the chosen backdrop. */
	private void firePost(AppContext ui) {
		// A missing field counts as an empty line, so a status with a photo but no field still
		// publishes with an empty caption.
		String line = postField == null ? "" : postField.getValue();
		boolean shot = postPhoto != null;
		// A status needs either text or a photo; a blank line with no photo only shows a toast and
		// nothing is sent.
		if (line.isBlank() && !shot) { ui.screen().toast("Write something or pick a photo."); return; }
		if (shot) DeviceClient.setChatStatusPhoto(ui.ownerId(), postPhoto.pixels(), line);
		else DeviceClient.setChatStatusText(ui.ownerId(), line, postToneIdx);
		postFlashAt = System.currentTimeMillis();
		scene = Scene.FEED;
		// The photo and field are cleared only after a publish call, so a rejected empty post
		// keeps the draft in place.
		postPhoto = null;
		if (postField != null) { dropField(ui, postField); postField = null; }
	}

	/* Message composer; restores the draft of the open conversation, or the floating draft. */
	private void needWriterField(AppContext ui, int ax, int ay, int aw, int ah) {
		// A photo send caps the caption at 96 chars, plain text at 256; the cap is reapplied on
		// reuse because the photo can be picked after the field exists.
		final int writerCap = outboundPhoto != null ? 96 : 256;
		if (writerField != null) {
			writerField.setX(ax); writerField.setY(ay); writerField.coverArgb = PANE_HI; writerField.setMaxLength(writerCap);
			return;
		}
		writerField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Message"), ui.theme());
		writerField.setMaxLength(writerCap);
		String cKey = openConvoKey();
		// The per-conversation draft wins over the floating draft; each is cleared once copied
		// into the field so it is not restored twice.
		String stash = (cKey != null) ? draftByConvo.get(cKey) : null;
		if (stash != null && !stash.isEmpty()) {
			writerField.setValue(stash);          // you typed this here before leaving
			draftByConvo.remove(cKey);            // and it's back in the field now
		} else if (writerDraft != null && !writerDraft.isEmpty()) {
			writerField.setValue(writerDraft);    // otherwise take the floating draft
			writerDraft = "";
		}
		writerField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(writerField);
		ui.screen().setFocusedWidget(writerField);
	}

	/* Field for editing the picked message. */
	private void needTweakField(AppContext ui, int ax, int ay, int aw, int ah) {
		if (tweakField != null) {
			tweakField.setX(ax); tweakField.setY(ay); tweakField.coverArgb = PANE_HI;
			return;
		}
		tweakField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Edit"), ui.theme());
		tweakField.setMaxLength(256);
		tweakField.setValue(pickedMsgText == null ? "" : pickedMsgText);
		tweakField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(tweakField);
		ui.screen().setFocusedWidget(tweakField);
	}

	private void needDialField(AppContext ui, int ax, int ay, int aw, int ah) {
		if (dialField != null) {
			dialField.setX(ax); dialField.setY(ay); dialField.coverArgb = PANE_HI;
			return;
		}
		dialField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Phone number"), ui.theme());
		dialField.soNumero = true;
		// Eleven digits at most; non-digits are stripped on insert and also rejected by the
		// filter, so pasted text with punctuation keeps only its digits.
		dialField.setMaxLength(11);
		// the filter rejects non-digit values; insertText also strips non-digits.
		dialField.setFilter(MessagesApp::digitsOnlyOrEmpty);
		dialField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(dialField);
	}

	/* Group name field, prefilled from crewNameSeed once. */
	private void needCrewNameField(AppContext ui, int ax, int ay, int aw, int ah) {
		if (crewNameField != null) {
			crewNameField.setX(ax); crewNameField.setY(ay); crewNameField.coverArgb = PANE_HI;
			return;
		}
		crewNameField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Group name"), ui.theme());
		crewNameField.setMaxLength(32);
		// The seed is used once and then cleared, so a later recreation of the field starts empty.
		if (crewNameSeed != null && !crewNameSeed.isEmpty()) {
			crewNameField.setValue(crewNameSeed);
			crewNameSeed = "";
		}
		crewNameField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(crewNameField);
		ui.screen().setFocusedWidget(crewNameField);
	}

	/*
	 * The status writer field.
	 */
	private void needPostField(AppContext ui, int ax, int ay, int aw, int ah, String ghost, int cover) {
		if (postField != null) {
			postField.setX(ax); postField.setY(ay); postField.coverArgb = cover;
			// Photo captions get 96 chars, text statuses 128; reapplied on reuse because the photo
			// can change while the field lives.
			postField.setMaxLength(postPhoto != null ? 96 : 128);
			return;
		}
		postField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal(ghost), ui.theme());
		postField.setMaxLength(postPhoto != null ? 96 : 128);
		postField.coverArgb = cover;
		ui.screen().porWidgetDeApp(postField);
		ui.screen().setFocusedWidget(postField);
	}

	private void needTalkFinder(AppContext ui, int ax, int ay, int aw, int ah) {
		if (talkFinderField != null) { talkFinderField.setX(ax); talkFinderField.setY(ay); talkFinderField.coverArgb = PANE_HI; return; }
		talkFinderField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Search in chat"), ui.theme());
		talkFinderField.setMaxLength(64);
		talkFinderField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(talkFinderField);
		ui.screen().setFocusedWidget(talkFinderField);
	}

	/* Substring hit for the find-in-chat needle: the message text, its caption, or who wrote it. Empty needle matches everything. */
	private static boolean msgHits(ChatMessage msg, String needle) {
		// Callers are expected to pass the needle already lower-cased, as only the haystack is
		// lowered here.
		if (needle == null || needle.isEmpty()) return true;
		for (String skeins : new String[] { msg.body(), msg.caption(), msg.senderName() })
			if (skeins != null && skeins.toLowerCase(Locale.ROOT).contains(needle)) return true;
		return false;
	}

	/* Reply box on the status reel. */
	private void needReelReply(AppContext ui, int ax, int ay, int aw, int ah) {
		if (reelReplyField != null) { reelReplyField.setX(ax); reelReplyField.setY(ay); return; }
		reelReplyField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Reply\u2026"), ui.theme());
		reelReplyField.setMaxLength(200);
		reelReplyField.coverArgb = 0xFF14171E;
		ui.screen().porWidgetDeApp(reelReplyField);
		ui.screen().setFocusedWidget(reelReplyField);
	}

	/* Inbox search field; keeps finderText in sync with its value. */
	private void needFinderField(AppContext ui, int ax, int ay, int aw, int ah) {
		// Reading the value back on every layout pass is what keeps finderText live while the user
		// types.
		if (finderField != null) { finderField.setX(ax); finderField.setY(ay); finderField.coverArgb = PANE_HI; finderText = finderField.getValue(); return; }
		finderField = new PillField(ui.font(), ax, ay, aw, ah, Component.literal("Search"), ui.theme());
		finderField.setMaxLength(32);
		finderField.setValue(finderText);
		finderField.coverArgb = PANE_HI;
		ui.screen().porWidgetDeApp(finderField);
		ui.screen().setFocusedWidget(finderField);
	}

	/* The bottom strip: one lane per deck, the live one drawn in the accent with a dot under it. Chats counts threads whose last message came from someone else. */
	private void paintTabBar(AppContext ui, int ax, int ay, int aw, int ah) {
		GuiGraphics gfx = ui.graphics();
		gfx.fill(ax, ay, ax + aw, ay + ah, SHELL);
		String[] captions = {"Chats", "Status", "Calls"};
		Deck[] decks = {Deck.TALKS, Deck.MOMENTS, Deck.DIALS};
		int pipTotal = 0;
		if (ui.snapshot() != null && ui.snapshot().caixaDeMensagens() != null) {
			for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
				// Threads with no messages never count; a thread counts when its last sender is
				// known and is not the owner.
				if (talk.messages().isEmpty()) continue;
				ChatMessage tailMsg = talk.messages().get(talk.messages().size() - 1);
				if (tailMsg.senderId() != null && !tailMsg.senderId().equals(ui.ownerId())) pipTotal++;
			}
		}
		// Each lane is a third of the width, so clicks use the same aw / 3 division to pick a
		// lane.
		int tabW = aw / 3;
		for (int step = 0; step < 3; step++) {
			int tabX = ax + step * tabW;
			boolean lit = decks[step] == deck;
			int hub = tabX + tabW / 2;
			float hf = heat(heatId(10, step), underCursor(tabX, ay, tabW, ah));
			int color = lit ? HUE : blend(INK_SOFT, INK, Math.round(hf * 255));
			int gy = ay + 3;
			switch (step) {
				case 1 -> ringGlyph(gfx, hub - 8, gy, color, false, SHELL);   // status ring
				case 2 -> handsetGlyph(gfx, hub - 7, gy, color);              // dials
				default -> talkGlyph(gfx, hub - 8, gy, color, false, SHELL);  // chats
			}
			textoEscaladoNoCentro(ui.graphics(), lit ? Fonts.bold() : ui.font(),
				captions[step], hub, ay + 21, 0.85f, color);
			if (decks[step] == Deck.TALKS && pipTotal > 0) {
				// Counts above 99 show as "99+" so the chip stays narrow; the chip is at least 11
				// px wide.
				String pipText = pipTotal > 99 ? "99+" : String.valueOf(pipTotal);
				int chipW = Math.max(11, ui.font().width(pipText) + 6);
				int ballX = hub + 9;
				gfx.pose().pushPose();
				Motion.scaleAround(gfx, ballX + chipW / 2f, ay + 5.5f, countPop("nav", pipTotal));
				pill(gfx, ballX, ay, chipW, 11, PENDING_DOT);
				textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), pipText, ballX + chipW / 2, ay + 2, 0.85f, ON_HUE);
				gfx.pose().popPose();
			}
			if (lit) disc(gfx, hub, ay + 32 - 2, 2, HUE);
		}
	}

	@Override
	public boolean mouseClicked(AppContext ui, double hx, double hy, int btn) {
		DeviceLayout layout = ui.layout();
		int ax = layout.screenX;
		int ay = layout.screenY + 22;
		int aw = layout.screenW;
		// The area starts 22 px below the screen top and is at least 40 px tall, so the tab-bar
		// and row maths below never work with a zero or negative height.
		int ah = Math.max(40, layout.navBarY - ay);
		resolvePalette(ui);
		MarcasDoMensageiro.garantir(ui.ownerId());
		mirrorTargets();
		// any row on the chats list: right-click mutes, middle-click pins.
		if ((btn == 1 || btn == 2) && scene == Scene.INBOX) {
			int flow = inboxTop(ay);
			int stepH = 56;
			// Row index comes from the content offset: with rows 56 px high and listOff 100, a
			// click 20 px below the list top lands at localY 120, row 2.
			int localY = (int) (hy - flow + listOff);
			// Clicks on the 32 px tab bar at the bottom are excluded so a right-click there never
			// toggles a row.
			if (localY >= 0 && hy < ay + ah - 32) {
				int pos = localY / stepH;
				List<Convo> convos = gatherConvos(ui);
				if (pos >= 0 && pos < convos.size()) {
					Convo cv = convos.get(pos);
					// Mute and pin sets are keyed by this tag, so a crew and a DM with the same
					// ref keep separate marks.
					String tag = convoTag(cv.crew(), cv.ref());
					if (btn == 1) { // right-click → mute
						if (hushed.contains(tag)) { hushed.remove(tag); ui.screen().toast("Chat unmuted"); }
						else { hushed.add(tag); ui.screen().toast("Chat muted"); }
					} else { // middle-click → pin
						if (stuck.contains(tag)) { stuck.remove(tag); ui.screen().toast("Unpinned"); }
						else { stuck.add(tag); ui.screen().toast("Pinned"); }
					}
					// Every toggle is persisted immediately, so a mute or pin survives even if the
					// screen closes before anything else saves.
					MarcasDoMensageiro.salvar();
					return true;
				}
			}
			return false;
		}
		// A left press inside a scrollable rail's band only records the gesture; the scene's tap
		// handler does not run on press.
		if (btn == 0 && railOf(scene) != null) {
			if (hy >= railTop && hy < railBottom) {
				holding = true;
				holdX = hx;
				holdY = hy;
				// The scene is stored so the later drag or release acts on the rail that was
				// grabbed, even if the scene changes meanwhile.
				holdScene = scene;
				dragDist = 0;
				return true;
			}
		}
		return tapScene(ui, hx, hy, ax, ay, aw, ah);
	}

	/* Dispatches a click to the current scene's handler. */
	private boolean tapScene(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		Tap tap = taps.get(scene);
		return tap != null && tap.hit(ui, hx, hy, ax, ay, aw, ah);
	}

	/* Click handling for the talks inbox. */
	private boolean tapInbox(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		int btnCy = ay + 22;
		if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) { // search
			finderOpen = !finderOpen;
			// Closing the search also clears the filter and drops the field, so reopening starts
			// with an empty search.
			if (!finderOpen) { finderText = ""; if (finderField != null) { dropField(ui, finderField); finderField = null; } } // don't carry the filter: nothing on screen shows it once the bar closes
			jumpRail(listRail, 0);
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) { // new chat
			scene = Scene.START;
			jumpRail(listRail, 0);
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) { // settings
			prefsBackScene = Scene.INBOX;
			scene = Scene.PREFS;
			return true;
		}
		int tabTop = ay + ah - 32;
		if (hy >= tabTop) {
			// Lane 0 is Chats, 1 Status, 2 Calls, matching the order the tab bar draws them.
			int lane = (int)((hx - ax) / (aw / 3));
			if (lane == 0) { deck = Deck.TALKS; }
			else if (lane == 1) { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }
			else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
			return true;
		}
		// Chips move 38 px down while the finder bar is open, so this offset must track the drawn
		// layout.
		int segY = ay + 48 + (finderOpen ? 38 : 0); // sieve chips sit below the finder bar when it's open
		Sieve sieveTap = sieveHit(hx, hy, ax, segY, aw);
		// The list jumps to the top only when the sieve actually changes, so re-tapping the live
		// chip keeps the scroll.
		if (sieveTap != null) { if (sieveTap != sieve) jumpRail(listRail, 0); sieve = sieveTap; return true; }
		int lid = inboxTop(ay);
		if (!(hy < lid) && !(hy >= tabTop)) {
			int localY = (int) (hy - lid + listOff);
			int flow = 0;
			List<Convo> convos = gatherConvos(ui);
			if (convos.isEmpty()) {
				// an empty result of an active search has no new-chat button.
				boolean finding = finderField != null && !finderField.getValue().isBlank();
				if (!finding && onVoidBtn(hx, hy, ax, lid + 24 - listOff, aw, "New chat")) {
					scene = Scene.START;
					jumpRail(listRail, 0);
				}
				return true;
			}
			for (Convo cv : convos) {
				int slotTop = flow;
				int slotEnd = flow + 56;
				if (localY >= slotTop && localY < slotEnd) {
					if (cv.crew()) {
						openCrewId = UUID.fromString(cv.ref());
						scene = Scene.CREW;
						jumpRail(talkRail, 0);
						jumpToEnd = true;
						// Opening a chat resets bubble birth times, read marks and scroll, and
						// asks to jump to the newest bubble.
						bubbleBorn.clear(); readMark.clear();
						resetTalkTrack();
					} else {
						openDmNumber = cv.ref();
						scene = Scene.SOLO;
						jumpRail(talkRail, 0);
						jumpToEnd = true;
						bubbleBorn.clear(); readMark.clear();
						resetTalkTrack();
					}
					return true;
				}
				flow += 56;
			}
			// Clicks in the list area are consumed even when they land below the last row.
			return true;
		}
		return true;
	}

	/* Click handling for the status feed. */
	private boolean tapFeed(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
		int btnCy = ay + 22;
		if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) {
			scene = Scene.POST;
			return true;
		}
		if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) {
			scene = Scene.CARD;
			return true;
		}
		int tabTop = ay + ah - 32;
		if (hy >= tabTop) {
			int lane = (int)((hx - ax) / (aw / 3));
			if (lane == 0) { deck = Deck.TALKS; scene = Scene.INBOX; jumpRail(listRail, 0); }
			else if (lane == 1) { deck = Deck.MOMENTS; }
			else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
			return true;
		}
		int selfY = ay + 48;
		StatusPost own = myPost(ui);
		// The delete button only exists when the owner has a status; it asks for confirmation and
		// returns to the feed.
		if (own != null && inside(hx, hy, ax + aw - 44, selfY + 14, 22, 22)) {
			askFirst(Peril.DROP_POST, "Delete your status?", Scene.FEED);
			return true;
		}
		if (inside(hx, hy, ax + 12, selfY + 4, aw - 24, 54)) {
			if (own != null) {
				reelAuthorId = ui.ownerId();
				scene = Scene.REEL;
			} else {
				// no own status yet → the tap opens the composer
				scene = Scene.POST;
			}
			return true;
		}
		int guestY = feedTop(ay);
		// Guest rows are 56 px tall and scroll with listOff, the same rail the inbox uses.
		if (hy >= guestY && hy < tabTop) {
			int localY = (int) (hy - guestY + listOff);
			List<StatusPost> guests = guestPosts(ui);
			int walk = 0;
			for (StatusPost sp : guests) {
				if (localY >= walk && localY < walk + 56) {
					reelAuthorId = sp.ownerId();
					scene = Scene.REEL;
					// Opening another person's story marks it viewed right away, before the reel
					// is drawn.
					DeviceClient.markChatStatusViewed(ui.ownerId(), sp.ownerId());
					return true;
				}
				walk += 56;
			}
		}
		return true;
	}

}
