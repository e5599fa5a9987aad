/*
 * Draws parts of the messaging app: an open group conversation with date chips, author names,
 * bubbles and reaction chips; the "new chat" screen with a number box that filters the contacts;
 * and the "new group" screen where contacts are ticked into a draft member set. Unread state lives
 * in readUpTo, keyed by convoTag. owedIn counts against it, and settleRead moves it forward and
 * tells the server. A moderator viewing a group they are not in gets a read-only strip instead of
 * the composer. Each paint also records per-message delete-dot positions in watchDots. Both list
 * screens share listOff, and the open conversation uses talkOff.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.client.NotificationCenter;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_332;

public final class MessagesApp extends AppScreen {

    /**
     * Palette as packed ARGB ints; the leading 0xFF byte makes every colour fully opaque.
     */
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

    /**
     * Group whose conversation paintCrew draws; when the lookup yields no group, the header shows
     * "Group" and "loading…" and no bubbles are drawn.
     */
    private UUID openCrewId          = null;            /* group open */
    /**
     * State of the currently picked message, read by mayWipe and viewOnlyPick to decide whether
     * delete is offered and whether the pick is view only.
     */
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;            /* pick came from open crew */
    private UUID pickedMsgCrewId = null;                /* for group authorization */
    private String pickedMsgNumber = null;              /* direct chat number */

    /** Rolagem da lista (contatos). */
    private final Motion.Scroll listRail = new Motion.Scroll();
    /** Rolagem da conversa aberta. */
    private final Motion.Scroll talkRail = new Motion.Scroll();
    /**
     * Scroll offsets applied as a negative vertical shift while drawing; paintPickRow subtracts
     * listOff from its hover box so hit-testing matches the shifted rows.
     */
    private int listOff = 0;
    private int talkOff = 0;

    /**
     * The dial field's text filters the new-chat contact list, and a non-blank crew name plus at
     * least one draft number enables Create.
     */
    private PillField writerField = null;       /* caixa de redigir */
    private PillField dialField  = null;   /* campo de número da tela de nova conversa */
    private PillField crewNameField = null;/* nome do grupo na tela de novo grupo */
    /** Números marcados ao criar grupo. Um LinkedHashSet mantém a ordem de marcação. */
    private final LinkedHashSet<String> crewDraftNumbers = new LinkedHashSet<>();
    /** Último id lido por conversa. Chave = convoTag. */
    private final Map<String, UUID> readUpTo = new HashMap<>();
    /** Posição do botão de apagar (moderação) de cada mensagem, por id, no último desenho. */
    private final Map<UUID, int[]> watchDots = new HashMap<>();
    /**
     * Shared pinned set whose entries are convoTag strings, so a pin is looked up with its "g:" or
     * "p:" prefix.
     */
    private final Set<String> stuck = MarcasDoMensageiro.FIXADAS;

    /**
     * A non-null photo arms the send button even when the composer text is blank.
     */
    private GalleryPhoto outboundPhoto = null; /* foto anexada ao próximo envio */

    /**
     * One conversation-list row; crew and ref together form the convoTag used for pin lookup.
     */
    private record Convo(String ref, String title, String blurb, long stamp,
                         int pending, boolean crew, String faceBits,
                         UUID faceId, int heads, boolean live) {}

    /**
     * Returns the extra height under the bubble: 15 when chips were drawn, otherwise 0. Each chip
     * is text width plus 10 wide, with a 3-pixel gap. A face used by three people reads "face 3",
     * while a single use shows the bare face. The loop stops once the next chip start passes ballX
     * + fillW, so the chip that crosses that edge is still drawn.
     */
    private int paintReactions(AppContext ui, int ballX, int ballBottom, int fillW, ChatMessage msg) {
        if (msg.reactions().isEmpty() || msg.deleted()) {
            return 0;
        }
        class_332 gfx = ui.graphics();
        java.util.Map<String, Integer> tally = tallyReactions(msg);
        int chipX = ballX + 6;
        int pillY = ballBottom + 1;
        for (java.util.Map.Entry<String, Integer> cv : tally.entrySet()) {
            String tagText = cv.getKey() + (cv.getValue() > 1 ? " " + cv.getValue() : "");
            int chipWidth = ui.font().method_1727(tagText) + 10;
            pill(gfx, chipX, pillY, chipWidth, 12, PANE);
            draw(ui, tagText, chipX + 5, pillY + 2, INK);
            chipX += chipWidth + 3;
            if (chipX > ballX + fillW) {
                break;
            }
        }
        return 15;
    }

    /**
     * Builds the glyph from three overlapping rectangles inside a 7×7 box: a one-pixel column at
     * x+3, a one-pixel row at y+3 and a 5×5 square from (1,1).
     */
    private static void starGlyph(class_332 gfx, int ax, int ay, int color) {
        gfx.method_25294(ax + 3, ay, ax + 4, ay + 7, color);
        gfx.method_25294(ax, ay + 3, ax + 7, ay + 4, color);
        gfx.method_25294(ax + 1, ay + 1, ax + 6, ay + 6, color);
    }

    private boolean hasLivePost(AppContext ui, UUID authorId) {
        return postOf(ui, authorId) != null;
    }

    /**
     * The prefix keeps a group and a private chat with the same ref apart, e.g. "g:<uuid>" versus
     * "p:5551234".
     */
    private static String convoTag(boolean crew, String ref) {
        return (crew ? "g:" : "p:") + ref;
    }

    /**
     * Counts unread messages after the stored last-read id; that id is null for a conversation not
     * yet opened. Spy numbers always give 0. A group the owner is not a member of also gives 0,
     * but only when the group is found; an unknown group falls through and is counted.
     */
    private int owedIn(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
        if (!crew && isSpyNumber(ref)) {
            return 0; /* moderation spy — no unread badge */
        }
        if (crew) {
            /* Só conta quando sou membro do grupo. */
            GroupView pack = crewOf(ui, safeUuid(ref));
            if (pack != null && !pack.members().contains(ui.ownerId())) {
                return 0;
            }
        }
        return ChatRegras.devidas(log, ui.ownerId(), readUpTo.get(convoTag(crew, ref)));
    }

    /**
     * Safe to call on every paint. Once the newest id is stored, later paints see it unchanged and
     * make no server or notification calls. An empty log has no tail, so nothing is recorded. The
     * server is told only when something is unread; the notification entry is cleared whenever the
     * tail moves.
     */
    private void settleRead(AppContext ui, boolean crew, String ref, List<ChatMessage> log) {
        UUID tail = ChatRegras.ultimoId(log);
        if (tail == null) {
            return;
        }
        String tag = convoTag(crew, ref);
        boolean owed = ChatRegras.devidas(log, ui.ownerId(), null) > 0;
        if (!tail.equals(readUpTo.get(tag))) {
            if (owed && crew) {
                DeviceClient.markChatGroupRead(ui.ownerId(), ref);
            } else if (owed) {
                DeviceClient.markChatPrivateRead(ui.ownerId(), ref);
            }
            NotificationCenter.markReadByRef("Messages", ref);
        }
        readUpTo.put(tag, tail);
    }

    /**
     * Turns a null or malformed ref into null instead of throwing, so crewOf simply finds no
     * group.
     */
    private static UUID safeUuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /**
     * Refs prefixed "op:" are moderation spy chats: they get no unread badge and are view only.
     */
    private static boolean isSpyNumber(String digits) {
        return digits != null && digits.startsWith("op:");
    }

    private boolean isStuck(Convo cv) {
        return stuck.contains(convoTag(cv.crew(), cv.ref()));
    }

    /**
     * Own messages and team-eye users may always delete. Anyone else only may delete inside a
     * group where they are admin, so another person's message in a direct chat gives false.
     */
    private boolean mayWipe(AppContext ui) {
        if (!pickedMsgMine && !ui.snapshot().ehOlhoDaEquipe()) {
            if (!pickedMsgInCrew) return false;
            GroupView pack = crewOf(ui, pickedMsgCrewId);
            return pack != null && pack.admins().contains(ui.ownerId());
        }
        return true;
    }

    /**
     * A group pick follows that group's watching status; a direct pick is view only exactly when
     * its number is a spy number.
     */
    private boolean viewOnlyPick(AppContext ui) {
        return pickedMsgInCrew ? isWatching(ui, crewOf(ui, pickedMsgCrewId)) : isSpyNumber(pickedMsgNumber);
    }

    /**
     * Drops the composer field so no editable box stays live behind the banner. The 44-pixel strip
     * matches the writer's height, so the conversation body keeps the same floor.
     */
    private void paintViewOnly(AppContext ui, int ax, int ay, int aw, int ah) {
        if (writerField != null) {
            dropField(ui, writerField);
            writerField = null;
        }
        int writeY = ay + ah - 44;
        class_332 gfx = ui.graphics();
        gfx.method_25294(ax, writeY, ax + aw, writeY + 44, SHELL);
        roundedPanel(gfx, ax + 12, writeY + 6, aw - 24, 32, 12, blend(SHELL, DANGER, 45), 0);
        drawCentered(ui, "Moderation · view only", ax, writeY + 22 - 4, aw, DANGER);
    }

    /**
     * Each value of the reactions map is one vote, and LinkedHashMap keeps first-seen order. For
     * example, votes A, B, A give {A=2, B=1}.
     */
    private static LinkedHashMap<String, Integer> tallyReactions(ChatMessage msg) {
        LinkedHashMap<String, Integer> acc = new LinkedHashMap<>();
        for (String face : msg.reactions().values()) {
            acc.merge(face, 1, Integer::sum);
        }
        return acc;
    }

    /** Grupo visto pela moderação sem ser membro: só leitura. */
    private boolean isWatching(AppContext ui, GroupView pack) {
        // Null groups and groups that contain the owner are never watched, even for a team-eye
        // user.
        return pack != null && ui.snapshot().ehOlhoDaEquipe() && !pack.members().contains(ui.ownerId());
    }

    /** X do botão de apagar na faixa de moderação. */
    private static int watchWipeX(int ax, int aw) {
        // Leaves the 56-pixel button 20 pixels from the right edge; with ax 0 and aw 300 it starts
        // at 224.
        return ax + aw - 56 - 20; // WIPE_W + 20
    }

    /** Topo do corpo da conversa, abaixo do convoBar. */
    private static int crewBodyTop(int ay, boolean spying) {
        // With ay 0 the body starts at 48 normally and at 72 when the 24-pixel moderation strip is
        // shown.
        return ay + 46 + (spying ? 24 : 0) + 2; // convoBar + spyStrip
    }

    /* ---------- Conversa em grupo (bolhas + escriba) ---------- */
    private void paintCrew(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // The header, strip and composer are drawn first and are fixed. The body is then clipped
        // between lid and floor and shifted up by talkOff. After the clip is released, the
        // measured content height feeds closeRail and keepAtEnd, and wantHistory is asked for
        // older messages under the same "g:" key format as convoTag.
        class_332 gfx = ui.graphics();
        GroupView pack = crewOf(ui, openCrewId);
        boolean watching = isWatching(ui, pack);

        int barH = 46;
        String crewLabel = pack != null ? pack.name() : "Group";
        String crewPic = pack != null ? pack.photo() : null;
        UUID crewKey = pack != null ? pack.groupId() : null;
        // The caption uses the singular only for exactly one member.
        String caption = pack != null
                ? pack.members().size() + (pack.members().size() == 1 ? " member" : " members")
                : "loading…";
        paintConvoBar(ui, ax, ay, aw, crewLabel, caption, crewPic, crewKey, false, false, 1);
        // 23 is the vertical centre of the 46-pixel conversation bar.
        int crewBtnCy = ay + 23;
        glyphBtn(gfx, glyphBtnCx(ax, aw, 0), crewBtnCy, false, hx, hy);
        dotsGlyph(gfx, glyphBtnCx(ax, aw, 0), crewBtnCy, INK);

        /* Faixa de moderação: aviso de só leitura + botão de apagar. */
        if (watching) {
            int wipeW = 56;
            int wipeX = watchWipeX(ax, aw);
            int wipeY = ay + barH + 5;
            roundedPanel(gfx, ax + 12, ay + barH + 2, aw - 24, 18, 9, blend(SHELL, DANGER, 45), 0);
            // The warning text is fitted to the space between its left inset and the delete
            // button, so it never runs under the button.
            draw(ui, fit(ui.font(), "Moderation · view only", wipeX - (ax + 22)), ax + 22, ay + barH + 8, DANGER);
            pill(gfx, wipeX, wipeY, wipeW, 12, DANGER);
            textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), "Delete", wipeX + wipeW / 2, wipeY + 3, 0.85F, 0xFFFFFFFF);
        }

        // Moderators who are only watching never move the read marker or notify the server.
        if (pack != null && !watching) {
            settleRead(ui, true, pack.groupId().toString(), pack.messages());
        }
        int writeY = ay + ah - 44;
        // Sending is armed by non-blank text or an attached photo; before the writer field exists,
        // only a photo arms it.
        boolean crewArmed = (writerField != null && !writerField.method_1882().isBlank()) || outboundPhoto != null;
        if (watching) {
            paintViewOnly(ui, ax, ay, aw, ah);
        } else {
            paintWriter(ui, ax, ay, aw, ah, crewArmed);
        }

        // The floor sits 2 pixels above the composer strip; the body background is filled before
        // clipping so old content is covered.
        int lid = crewBodyTop(ay, watching); int floor = writeY - 2;
        gfx.method_25294(ax, lid, ax + aw, floor, SHELL);
        scissorLogical(ui, ax, lid, ax + aw, floor);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -talkOff, 0.0F);

        int flow = lid + 4;
        String prevAuthor = null;
        UUID meId = ui.snapshot().ownerId();
        // Starting at Long.MIN_VALUE forces a date chip above the first message.
        long prevDay = Long.MIN_VALUE;
        watchDots.clear();
        if (pack != null && pack.messages().isEmpty()) paintVoid(ui, ax, lid + 40, aw, "Group created", "Send the first message to the group.", 0);
        if (pack != null) for (ChatMessage msg : pack.messages()) {
            boolean byMe = msg.senderId().equals(meId);
            long day = dayOf(msg.gameTime());
            // A new day draws a chip and clears the author streak, so the first bubble after a
            // divider shows its sender name again.
            if (day != prevDay) {
                flow = paintDateChip(ui, ax, flow, aw, day);
                prevDay = day;
                prevAuthor = null; // divider reseta o streak de autor
            }
            /* Nome do autor só na primeira bolha de uma sequência dele. */
            if (!byMe && !Objects.equals(msg.senderName(), prevAuthor)) {
                draw(gfx, Fonts.bold(), fit(ui.font(), msg.senderName(), aw - 40), ax + 16, flow, HUE_INK);
                flow += 12; prevAuthor = msg.senderName();
            }
            // Own bubbles break the streak, so another person's next message shows its name even
            // if that person posted just before.
            if (byMe) prevAuthor = null;
            // The lambda needs an unchanging copy of the bubble top, because flow is reassigned on
            // this same line.
            int mTop = flow;
            flow = withBubbleEntry(ui, msg, flow, () -> paintBubble(ui, ax, mTop, aw, msg, byMe, hx, hy));
            if (watching && msg.id() != null) {
                /* Botão de apagar (moderação) ao lado da bolha. */
                int ballSpan = (flow - mTop) - 7;
                // Own messages get their dot at the left edge, others at the right edge.
                int dotX = byMe ? ax + 12 : ax + aw - 12;
                int dotY = mTop + Math.max(10, ballSpan / 2);         // centro vertical
                // Positions are stored in content coordinates, before the talkOff shift, and the
                // map is rebuilt from empty on every paint.
                watchDots.put(msg.id(), new int[]{dotX, dotY});
                disc(gfx, dotX, dotY, 8, withAlpha(DANGER, 45));
                crossGlyph(gfx, dotX - 4, dotY - 4, DANGER);
            }
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(talkRail, lid, floor, flow - lid);
        List<ChatMessage> shown = pack == null ? List.of() : pack.messages();
        keepAtEnd(lid, floor, flow - lid, shown);
        if (pack != null) wantHistory(ui, "g:" + pack.groupId(), shown, false);
    }

    /* ====================================================================
       NOVA CONVERSA
       ==================================================================== */

    /** Y fixos da tela de nova conversa. */
    private static int startCrewY(int ay)  { return ay + 38 + 4; }                   // botão de novo grupo
    private static int startDialY(int ay)  { return startCrewY(ay) + 52; }           // campo de número
    private static int startListTop(int ay){ return startDialY(ay) + 58 + 22; }      // lista de contatos

    /**
     * Only the contact list scrolls; the crest, the group button and the number panel stay above
     * the clip.
     */
    private void paintStart(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "New chat", null, 0);

        int flow = startCrewY(ay);
        roundedPanel(gfx, ax + 12, flow, aw - 24, 44, 12, PANE, 0);
        disc(gfx, ax + 30, flow + 22, 15, HUE);
        crewGlyph(gfx, ax + 22, flow + 16, ON_HUE);
        draw(gfx, Fonts.bold(), "New group", ax + 54, flow + 12, INK);
        draw(ui, "Bring people together in one chat", ax + 54, flow + 25, INK_SOFT);

        flow = startDialY(ay);
        roundedPanel(gfx, ax + 12, flow, aw - 24, 50, 12, PANE, 0);
        draw(gfx, Fonts.bold(), "Message a number", ax + 24, flow + 9, INK);
        pill(gfx, ax + 24, flow + 22, aw - 48 - 44, 22, PANE_HI);
        needDialField(ui, ax + 34, flow + 27, aw - 92 - 44 + 20, 12);
        ghostText(ui, dialField, "Phone number", ax + 44, flow + 27);
        pill(gfx, ax + aw - 62, flow + 22, 38, 22, HUE);
        drawCentered(ui.graphics(), Fonts.bold(), "Go", ax + aw - 62, flow + 28, 38, ON_HUE);

        /* ---- contatos ---- */
        draw(gfx, Fonts.bold(), "Contacts", ax + 16, flow + 58 - 2, INK_SOFT);

        int rollTop = startListTop(ay);
        int floorY = ay + ah;
        /* só a lista rola; cabeçalho e campo ficam fixos em cima. */
        scissorLogical(ui, ax, rollTop, ax + aw, floorY);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -listOff, 0.0F);
        int stack = rollTop;

        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        // Without a dial field the filter text is empty, so every contact is listed.
        String digits = dialField != null ? dialField.method_1882() : "";
        if (digits != null && !digits.isBlank()) {
            // Matching is a plain substring test on the raw number; a contact with no number
            // becomes "" and drops out as soon as anything is typed.
            book.removeIf(ct -> {
                String numStr = ct.number() == null ? "" : ct.number();
                return !numStr.contains(digits);
            });
        }
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));

        // The empty message says whether the filter or the contact book caused it, and 120 pixels
        // are reserved so the rail still has content height.
        if (book.isEmpty()) {
            paintVoid(ui, ax, stack + 10, aw,
                    digits != null && !digits.isBlank() ? "No matching number" : "No contacts",
                    digits != null && !digits.isBlank()
                            ? "Check the number you typed."
                            : "Add contacts in the Contacts app.",
                    0);
            stack += 120;
        } else for (ContactView ct : book) {
            stack = paintPickRow(ui, ax, stack, aw, labelOf(ct),
                    Numbers.formatar(ct.number()), ct.photo(), ct.contactId(), null);
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, rollTop, floorY, stack - rollTop);
    }

    /**
     * selected works in three states: null draws no tick circle (new chat), false draws an empty
     * circle, true a filled circle with a check. Each row is 40 high inside a 48-pixel pitch,
     * which is the y returned.
     */
    private int paintPickRow(AppContext ui, int ax, int ay, int aw, String who, String caption,
                             String pic, UUID faceId, Boolean selected) {
        class_332 gfx = ui.graphics();
        boolean sel = selected != null && selected;
        /* hover compensa a rolagem da lista. */
        boolean hov = underCursor(ax + 12, ay + 3 - listOff, aw - 24, 40);
        // Unselected rows take their shade from heatId, seeded by the contact id's hash or,
        // without an id, by the name's hash.
        int rowFill = sel ? PANE_HI : rowFill(heatId(3, faceId == null ? who.hashCode() : faceId.hashCode()), hov);
        boolean pressed = squeezeOn(ui, hov, ax + aw / 2, ay + 24);
        roundedPanel(gfx, ax + 12, ay + 3, aw - 24, 40, 12, rowFill, 0);
        paintFaceOn(ui, who, pic, faceId, ax + 24, ay + 9, 30, rowFill);
        /* texto mais estreito quando há marcador de seleção. */
        int colMax = aw - 90 - (selected != null ? 24 : 0);
        draw(gfx, Fonts.bold(), fit(ui.font(), who, colMax), ax + 66, ay + 13, INK);
        if (caption != null) {
            draw(ui, fit(ui.font(), caption, colMax), ax + 66, ay + 26, INK_SOFT);
        }
        if (selected != null) {
            int ballX = ax + aw - 42;
            int ballY = ay + 24 - 10;
            disc(gfx, ballX + 9, ballY + 9, 9, sel ? HUE : PANE_HI);
            if (sel) {
                checkGlyph(gfx, ballX + 3, ballY + 4, ON_HUE);
            }
        }
        squeezeOff(ui, pressed);
        return ay + 48;
    }

    /** Pessoinhas juntas — glyph do botão "New group". */
    private static void crewGlyph(class_332 gfx, int ax, int ay, int color) {
        disc(gfx, ax + 5, ay + 3, 3, color);
        gfx.method_25294(ax + 1, ay + 7, ax + 10, ay + 11, color);
        disc(gfx, ax + 12, ay + 4, 3, color);
        gfx.method_25294(ax + 9, ay + 8, ax + 16, ay + 11, color);
    }

    /** Topo da lista de contatos da tela de novo grupo. */
    private static int crewNewListTop(int ay) { return ay + 38 + 4 + 44 + 22; }

    /* ---------- Novo grupo: nome + selecionar contatos ---------- */
    private void paintCrewNew(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        class_332 gfx = ui.graphics();
        // Create is shown as enabled only with a non-blank group name and at least one ticked
        // number.
        boolean crewOk = crewNameField != null && !crewNameField.method_1882().isBlank()
                && !crewDraftNumbers.isEmpty();
        paintCrest(ui, ax, ay, aw, "New group", "Create", crewOk ? HUE_INK : INK_FAINT);

        int flow = ay + 38 + 4;
        draw(ui, "Group name", ax + 20, flow, INK_SOFT);
        pill(gfx, ax + 12, flow + 12, aw - 24, 28, PANE_HI);
        needCrewNameField(ui, ax + 24, flow + 21, aw - 48, 12);
        ghostText(ui, crewNameField, "Name your group", ax + 34, flow + 21);

        int selN = crewDraftNumbers.size();
        draw(gfx, Fonts.bold(), "Members", ax + 20, flow + 48, INK_SOFT);
        String cnt = selN + " selected";
        drawRight(ui, cnt, ax + aw - 20, flow + 48, selN > 0 ? HUE_INK : INK_FAINT);

        /* ---- contatos pra marcar ---- */
        int rollTop = crewNewListTop(ay);
        int floorY = ay + ah;
        scissorLogical(ui, ax, rollTop, ax + aw, floorY);
        gfx.method_51448().method_22903();
        gfx.method_51448().method_46416(0.0F, -listOff, 0.0F);
        int stack = rollTop;

        List<ContactView> book = new ArrayList<>(ui.snapshot().contacts());
        book.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));

        if (book.isEmpty()) {
            paintVoid(ui, ax, stack + 10, aw, "No contacts", "Save someone in the Contacts app first.", 0);
            stack += 120;
        }
        for (ContactView ct : book) {
            // Ticks are matched on the raw number stored in crewDraftNumbers; Numbers.formatar
            // affects only the caption shown.
            stack = paintPickRow(ui, ax, stack, aw, labelOf(ct), Numbers.formatar(ct.number()),
                    ct.photo(), ct.contactId(), crewDraftNumbers.contains(ct.number()));
        }
        gfx.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, rollTop, floorY, stack - rollTop);
    }

    /** Y das ferramentas do perfil do grupo. */
    private static int crewToolsY(int ay) { return ay + 38 + 108; }

    /** O grupo tem alguma mensagem com foto? */
    private static boolean crewHasPhotos(GroupView pack) {
        return pack.messages().stream().anyMatch(MessagesApp::carriesPhoto);
    }

    /** Mensagens do grupo que trazem foto. */
    private static List<ChatMessage> crewPhotos(GroupView pack) {
        return pack.messages().stream().filter(MessagesApp::carriesPhoto).toList();
    }

    /** Topo da lista de membros no perfil do grupo. */
    private static int crewRosterTop(int ay, GroupView pack, boolean withTools) {
        int flow = crewToolsY(ay) + (withTools ? 40 : 0);
        return flow + (crewHasPhotos(pack) ? 74 : 22);
    }

}
