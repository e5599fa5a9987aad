package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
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
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;

/**
 * O app Mensagens: conversas 1:1, grupos, feed de posts e ações sobre mensagens.
 */
public final class MessagesApp extends AppScreen {

    /* Paleta do app. */
    private int SHELL    = 0xFF0F1218;
    private int PANE     = 0xFF1A1F2A;
    private int PANE_HI  = 0xFF242A38;
    private int INK = 0xFFF5F7FB, INK_SOFT = 0xFFA3ACBC;
    private int HUE = 0xFF26E682;
    private int HUE_INK = 0xFF26E682;
    private int ON_HUE = 0xFF0B1016;       // texto sobre preenchimento HUE
    private int DANGER = 0xFFFF5A5F;

    public enum Scene {
        INBOX(0), FEED(0), DIALER(0),
        SOLO(1), CREW(1),
        START(0), CREW_NEW(0),
        /** Informações do grupo aberto. */
        CREW_INFO(2),
        /** Adicionar membro a partir dos contatos. */
        CREW_INVITE(0),
        /** Renomear o grupo. */
        CREW_RENAME(-1),
        /** Menu contextual de uma mensagem, pintado sobre a conversa. */
        MSG_MENU(-1, true),
        /** Edição de uma mensagem enviada. */
        MSG_TWEAK(-1, true),
        /** Compor um post (foto com legenda ou texto sobre fundo colorido). */
        POST(-1),
        REEL(-1),
        CREW_MEMBER(-1, true),
        CARD(-1),
        ASK(-1, true),
        CLIP(-1, true),
        RELAY(0),
        PREFS(-1),
        /** Mensagens favoritadas. */
        SAVED(0);

        final int rail; final boolean modal;
        Scene(int r) { this(r, false); }
        Scene(int r, boolean m) { rail = r; modal = m; }
    }

    private Scene scene = Scene.INBOX;
    private UUID openCrewId = null;  // grupo aberto
    private UUID pickedMsgId = null; // msg alvo do MSG_MENU / MSG_TWEAK
    private boolean pickedMsgMine = false;     // a marcada é MINHA? gate Editar
    private String pickedMsgKind = "text";     // tipo da marcada (text|photo|location): gateia Editar, Copiar e Encaminhar
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll infoRail = new Motion.Scroll();
    private int listOff = 0, infoOff = 0;      // deslocamentos de rolagem das listas

    /** Campo de renomear grupo. */
    private PillField crewNameField = null;
    /** Campo do texto/legenda do post. */
    private PillField postField = null;
    /** Foto escolhida para o post (null = post de texto). */
    private GalleryPhoto postPhoto = null;
    private int postToneIdx = 0;
    /** Mensagens favoritadas, guardadas localmente em {@link MarcasDoMensageiro}. */
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;

    /** Cores de fundo do post de texto (sem foto). */
    private static final int[] FEED_TONES = {
            0xFF1E2432, 0xFF2D4B8E, 0xFF3E7BFA, 0xFF6C4BF0, 0xFF9B4DF0, 0xFFE0447C,
            0xFFE8654B, 0xFFF0A93B, 0xFF12A67F
    };

    /* ---- Informações do grupo (CREW_INFO) ---- */

    private void paintCrewInfo(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        GroupView pack = crewOf(ui, openCrewId);
        // Admin ganha "Edit" na crest e os botões Add/Leave; membro comum só "Leave group".
        boolean admin = pack != null && pack.admins().contains(ui.ownerId());
        boolean inCrew = pack != null && pack.members().contains(ui.ownerId());
        paintCrest(ui, ax, ay, aw, "Group info", admin ? "Edit" : null, HUE_INK);
        if (pack == null) return;
        int infoTop = ay + 38;
        roundedPanel(g, ax + 12, infoTop, aw - 24, 100, 12, PANE, 0);
        int esz = 56;
        paintFaceOn(ui, pack.name(), pack.photo(), pack.groupId(), ax + (aw - esz) / 2, infoTop + 12, esz, PANE);
        // The fit width is divided by 1.3 because the name is drawn at 1.3x scale, so the scaled
        // text stays within aw-48.
        textoEscaladoNoCentro(g, Fonts.bold(), fit(ui.font(), pack.name(), (int) ((aw - 48) / 1.3f)), ax + aw / 2, infoTop + 74, 1.3f, INK);
        // The label uses the singular only for exactly one member; zero members reads "0 members".
        drawCentered(ui, pack.members().size() + (pack.members().size() == 1 ? " member" : " members"), ax, infoTop + 88, aw, INK_SOFT);

        int togY = crewToolsY(ay);
        if (admin) {
            // Two equal buttons share the width: 14px left margin, a 6px gap, 14px right margin.
            int topW = (aw - 34) / 2;
            pill(g, ax + 14, togY, topW, 32, HUE);
            drawCentered(ui.graphics(), Fonts.bold(), "Add", ax + 14, togY + 12, topW, ON_HUE);
            pill(g, ax + 20 + topW, togY, topW, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 20 + topW, togY + 12, topW, DANGER);
            togY += 40;
        } else if (inCrew) {
            pill(g, ax + 14, togY, aw - 28, 32, blend(SHELL, DANGER, 45));
            drawCentered(ui.graphics(), Fonts.bold(), "Leave group", ax + 14, togY + 12, aw - 28, DANGER);
            togY += 40;
        }
        // Media: as fotos mais recentes do grupo (até 4), centralizadas.
        List<ChatMessage> crewPhotos = crewPhotos(pack);
        int cmTop = crewRosterTop(ay, pack, inCrew);
        if (!crewPhotos.isEmpty()) {
            draw(g, Fonts.bold(), "Media · " + crewPhotos.size(), ax + 20, togY + 4, INK_SOFT);
            int csz = 44, cgap = 6, shown = Math.min(4, crewPhotos.size());
            // Thumbnails are centred as one block. With 4 shown, the block is 4*44 + 3*6 = 194
            // wide.
            int cx0 = ax + (aw - (shown * csz + (shown - 1) * cgap)) / 2;
            int cy = togY + 18;
            for (int i = 0; i < shown; i++) {
                // Thumbnails are taken from the end of the list backwards, so the last photos in
                // the list come first.
                ChatMessage pm = crewPhotos.get(crewPhotos.size() - 1 - i);
                int px = cx0 + i * (csz + cgap);
                g.fill(px, cy, px + csz, cy + csz, PANE);
                blitSquare(ui, saltedKey(pm.id(), 5137838909488709633L), pm.body(), px, cy, csz, PANE);
                roundOff(g, px, cy, csz, csz, 8, SHELL);
            }
        }
        draw(g, Fonts.bold(), "Members", ax + 20, cmTop - 14, INK_SOFT);

        int bodyBot2 = ay + ah;
        scissorLogical(ui, ax, cmTop, ax + aw, bodyBot2);
        g.pose().pushPose();
        // Content is shifted up by the scroll offset. Hit tests below subtract infoOff because the
        // cursor stays in screen coordinates.
        g.pose().translate(0, -infoOff, 0);
        int iy = cmTop;
        for (UUID m : pack.members()) {
            String who = nameOfMember(ui, m, pack);
            // The owner is labelled before the admin check, so an owner who is also an admin shows
            // only "Owner".
            String role = pack.ownerId().equals(m) ? "Owner" : pack.admins().contains(m) ? "Admin" : null;
            boolean iHov = underCursor(ax + 12, iy + 3 - infoOff, aw - 24, 40);
            int iBase = rowFill(heatId(4, m.hashCode()), iHov);
            boolean iPress = squeezeOn(ui, iHov, ax + aw / 2, iy + 24);
            roundedPanel(g, ax + 12, iy + 3, aw - 24, 40, 12, iBase, 0);
            paintFaceOn(ui, who, null, m, ax + 24, iy + 9, 30, iBase);
            draw(g, Fonts.bold(), fit(ui.font(), who, aw - 140), ax + 66, iy + 18, INK);
            if (role != null) {
                int cw = ui.font().width(role) + 12;
                pill(g, ax + aw - cw - 24, iy + 16, cw, 14, blend(iBase, HUE, 45));
                draw(ui, role, ax + aw - cw - 18, iy + 19, HUE_INK);
            }
            squeezeOff(ui, iPress);
            iy += 48;
        }
        g.pose().popPose();
        semRecorte(ui);
        // The rail gets the full content height (48 per member), so it can scroll past what the
        // clip window shows.
        closeRail(infoRail, cmTop, bodyBot2, iy - cmTop);
    }

    /* =====================================================================
     * CREW_RENAME — renomear o grupo.
     * ===================================================================== */

    private void paintCrewRename(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Group name", "Save", HUE_INK);
        int y = ay + 38 + 16;
        draw(ui, "How the group looks to everyone", ax + 20, y, INK_SOFT);
        pill(g, ax + 12, y + 14, aw - 24, 32, PANE_HI);
        needCrewNameField(ui, ax + 24, y + 25, aw - 48, 12);
        ghostText(ui, crewNameField, "Group name", ax + 34, y + 25);
    }

    /** Save: envia o nome novo (não vazio) e volta pro CREW_INFO. */
    private boolean tapCrewRename(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah) {
        if (onBack(mx, my, ax, ay)) { dropCrewRename(ui); return true; }
        if (onCrestAction(mx, my, ax, ay, aw, "Save")) {
            if (crewNameField != null && openCrewId != null) {
                // The name is trimmed before the blank check and before being sent. A blank name
                // keeps the rename screen open and sends nothing.
                String novo = crewNameField.getValue().trim();
                if (novo.isBlank()) { ui.screen().toast("Name can't be empty."); return true; }
                DeviceClient.renameChatGroup(ui.ownerId(), openCrewId.toString(), novo);
                ui.screen().toast("Name saved");
            }
            // The screen leaves even when the field or the open group is missing; in that case
            // nothing is sent.
            dropCrewRename(ui);
            return true;
        }
        // Every tap on this screen is consumed, including taps outside Back and Save.
        return true;
    }

    private void dropCrewRename(AppContext ui) {
        // The field is dropped from the UI before the reference is cleared. Coming back to this
        // screen builds a new field through needCrewNameField.
        if (crewNameField != null) { dropField(ui, crewNameField); crewNameField = null; }
        scene = Scene.CREW_INFO;
    }

    /* =====================================================================
     * CREW_INVITE — adicionar membro a partir dos contatos.
     * Tap num contato → chat.group.add no grupo aberto.
     * ===================================================================== */

    private static int crewInviteTop(int ay) {
        return ay + 38 + 24;
    }

    private void paintCrewInvite(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Add member", null, 0);
        int listTop = crewInviteTop(ay);
        draw(g, Fonts.bold(), "Tap a contact to add", ax + 20, listTop - 16, INK_SOFT);
        GroupView pack = crewOf(ui, openCrewId);
        if (pack == null) return;
        List<ContactView> cts = new ArrayList<>(ui.snapshot().contacts());
        // The list is sorted case-insensitively by label; tapCrewInvite relies on this same order.
        cts.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int bodyBot = ay + ah;
        scissorLogical(ui, ax, listTop, ax + aw, bodyBot);
        g.pose().pushPose();
        g.pose().translate(0, -listOff, 0);
        int yy = listTop;
        for (ContactView c : cts) {
            String who = labelOf(c);
            boolean cHov = underCursor(ax + 12, yy + 3 - listOff, aw - 24, 40);
            int cBase = rowFill(heatId(5, c.contactId().hashCode()), cHov);
            boolean cPress = squeezeOn(ui, cHov, ax + aw / 2, yy + 24);
            roundedPanel(g, ax + 12, yy + 3, aw - 24, 40, 12, cBase, 0);
            paintFaceOn(ui, who, c.photo(), c.contactId(), ax + 24, yy + 9, 30, cBase);
            draw(g, Fonts.bold(), fit(ui.font(), who, aw - 120), ax + 66, yy + 13, INK);
            draw(ui, fit(ui.font(), Numbers.formatar(c.number()), aw - 120), ax + 66, yy + 26, INK_SOFT);
            disc(g, ax + aw - 34, yy + 24 - 2, 10, withAlpha(HUE, 50));
            plusGlyph(g, ax + aw - 39, yy + 24 - 7, HUE);
            squeezeOff(ui, cPress);
            yy += 48;
        }
        // An empty list still adds 120px of content height, so the scroll rail covers the
        // placeholder.
        if (cts.isEmpty()) {
            paintVoid(ui, ax, yy + 16, aw, "No contacts", "Save someone in the Contacts app first.", 0);
            yy += 120;
        }
        g.pose().popPose();
        semRecorte(ui);
        closeRail(listRail, listTop, bodyBot, yy - listTop);
    }

    private static final String[] EMOJI_SET = {"❤", "♥", "★", "☺", "♪", "✓"};

    /** Menu da mensagem: faixa de emojis, título e linhas de ação. */
    private static final int OPT_EMOJI_H = 42;
    private static final int OPT_HEAD_H = 26;
    private static final int OPT_ROW_H = 22;
    /** Painel de edição da mensagem (paintMsgTweak). */
    private static final int TWEAK_PANEL_H = 104;
    private static final int TWEAK_BTN_W = 68, TWEAK_BTN_H = 28;
    /** Toolbar do POST (paintPost). */
    private static final int POST_TOP_H = 42, POST_BAR_H = 40;
    /** Header/barra do REEL. */
    private static final int REEL_HEAD_DY = 16, REEL_BAR_SELF = 30, REEL_BAR_GUEST = 44;
    /** Sheet do pedido de grupo (ASK). */
    private static final int ASK_PANEL_H = 116;
    private static final int ASK_BTN_H = 30;

    /** Tap num contato da lista: pede a adição dele ao grupo aberto e volta pro CREW_INFO. */
    private boolean tapCrewInvite(AppContext ui, double mx, double my, int ax, int ay, int aw, int ah) {
        if (onBack(mx, my, ax, ay)) { scene = Scene.CREW_INFO; return true; }
        // With no open group there is nothing to add to, so the screen goes back to the inbox.
        if (openCrewId == null) { scene = Scene.INBOX; return true; }
        int listTop = crewInviteTop(ay), bodyBot = ay + ah;
        // Taps above the list or below the body are swallowed, so they never fall through to
        // another scene.
        if (my < listTop || my >= bodyBot) return true;
        // Converts the tap into list-content coordinates by undoing the scroll offset. Rows are 48
        // apart, matching the paint loop. For example, with listTop 100, listOff 30 and a tap at
        // my 160, ly is 90, which lands in the second contact (48..95).
        int ly = (int) (my - listTop + listOff);
        // The contacts are sorted here the same way paintCrewInvite sorts them. Without that, the
        // row index would point at a different contact than the one drawn under the cursor.
        List<ContactView> cts = new ArrayList<>(ui.snapshot().contacts());
        cts.sort((a, b) -> labelOf(a).compareToIgnoreCase(labelOf(b)));
        int yy = 0;
        for (ContactView c : cts) {
            int rh = 48;
            if (ly >= yy && ly < yy + rh) {
                DeviceClient.sendAction(ui.ownerId(), "chat.group.add",
                        openCrewId.toString() + "|" + c.number());
                ui.screen().toast("Adding " + labelOf(c));
                scene = Scene.CREW_INFO;
                return true;
            }
            yy += rh;
        }
        return true;
    }

    /* =====================================================================
     * MSG_MENU — menu contextual sobre a conversa escurecida.
     * ===================================================================== */

    private void paintMsgMenu(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        // The menu is drawn over the conversation it came from, which is the group chat when a
        // group is open.
        if (openCrewId != null) {
            paintCrew(ui, ax, ay, aw, ah, mx, my);
        } else {
            paintDm(ui, ax, ay, aw, ah, mx, my);
        }
        GuiGraphics g = ui.graphics();
        overlayVeil(g, 0xAA05070C);
        // The card is at most 230 wide; on narrow screens it keeps 16px of margin on each side.
        int cardW = Math.min(aw - 32, 230);
        // Only my own text messages can be edited. Photos and locations never get Edit.
        boolean mayEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        boolean mayCopy = "text".equalsIgnoreCase(pickedMsgKind) || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayRelay = "text".equalsIgnoreCase(pickedMsgKind) || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean mayWipe = mayWipe(ui);
        // A view-only pick never offers Forward, even when its kind would allow it.
        if (viewOnlyPick(ui)) mayRelay = false;
        // Cancelar e Favoritar sempre aparecem; as demais linhas dependem da mensagem.
        int rows = 1;
        if (mayCopy) rows++;
        if (mayRelay) rows++;
        rows++;
        if (mayWipe) rows++;
        if (mayEdit) rows++;
        int cardH = msgMenuHeight(rows);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(g, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(g, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(g, cardX, cardY, cardW);
        // Integer division spreads the emojis evenly. With cardW 230 and 6 emojis, slotW is 38 and
        // the 2 leftover pixels stay at the right edge.
        int slotW = cardW / EMOJI_SET.length;
        for (int i = 0; i < EMOJI_SET.length; i++) {
            int ecx = cardX + i * slotW + slotW / 2;
            disc(g, ecx, cardY + OPT_EMOJI_H / 2 + 5, 12, PANE_HI);
            String emoji = EMOJI_SET[i];
            drawCentered(ui, emoji, ecx - slotW / 2, cardY + OPT_EMOJI_H / 2 + 1, slotW, INK);
        }
        drawScaled(g, Fonts.bold(), "Message actions", cardX + 16, cardY + OPT_EMOJI_H + 6, 1.1F, INK);
        int rowsTop = cardY + OPT_EMOJI_H + OPT_HEAD_H;
        int row = 0;
        if (mayCopy) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Copy text", INK);
            row++;
        }
        if (mayRelay) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Forward", INK);
            row++;
        }
        // The Favorite label and colour follow the shared saved set, so they toggle as soon as the
        // id is added or removed.
        boolean marked = pickedMsgId != null && savedMsgs.contains(pickedMsgId);
        paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, marked ? "Unfavorite" : "Favorite", marked ? 0xFFFFC53D : INK);
        row++;
        if (mayEdit) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Edit", INK);
            row++;
        }
        if (mayWipe) {
            paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, pickedMsgMine ? "Delete" : "Delete [admin]", DANGER);
            row++;
        }
        paintMenuRow(ui, cardX, rowsTop + row * OPT_ROW_H, cardW, "Cancel", INK_SOFT);
        g.pose().popPose();
    }

    private static int msgMenuHeight(int rows) {
        // Height is the emoji strip, the title, the rows and 8px of bottom padding. For example, 4
        // rows give 42+26+88+8 = 164.
        return OPT_EMOJI_H + OPT_HEAD_H + rows * OPT_ROW_H + 8;
    }

    private void paintMenuRow(AppContext ui, int cardX, int rowY, int cardW, String tagText, int color) {
        boolean hov = underCursor(cardX + 8, rowY, cardW - 16, OPT_ROW_H);
        // Below a heat of 0.01 the hover panel would be practically invisible, so it is skipped.
        // The heat 0..1 maps to a blend weight of 0..255.
        float f = heat(heatId(8, tagText.hashCode()), hov);
        if (f > 0.01F) {
            roundedPanel(ui.graphics(), cardX + 8, rowY, cardW - 16, OPT_ROW_H, 8,
                    blend(PANE, PANE_HI, Math.round(f * 255.0F)), 0);
        }
        boolean pressed = squeezeOn(ui, hov, cardX + cardW / 2, rowY + 11);
        draw(ui.graphics(), Fonts.bold(), tagText, cardX + 20, rowY + 7, color);
        squeezeOff(ui, pressed);
    }

    /* =====================================================================
     * MSG_TWEAK — editar uma mensagem enviada.
     * ===================================================================== */

    private void paintMsgTweak(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        // The edit card is drawn over the group chat when a group is open, and over the 1:1 chat
        // otherwise.
        paintUnderlay(ui, openCrewId != null ? Scene.CREW : Scene.SOLO, ax, ay, aw, ah, mx, my);
        overlayVeil(g, 0xCC05070C);
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - TWEAK_PANEL_H) / 2;
        overlayRise(g, cardX + cardW / 2, cardY + TWEAK_PANEL_H / 2);
        roundedPanel(g, cardX, cardY, cardW, TWEAK_PANEL_H, 14, PANE, 0);
        drawScaled(g, Fonts.bold(), "Edit message", cardX + 16, cardY + 12, 1.2F, INK);
        pill(g, cardX + 14, cardY + 32, cardW - 28, 28, PANE_HI);
        needTweakField(ui, cardX + 26, cardY + 41, cardW - 52, 12);
        // Both buttons sit 12px above the card bottom. Save hugs the right edge and Cancel sits
        // 8px to its left.
        int btnY = cardY + TWEAK_PANEL_H - TWEAK_BTN_H - 12;
        int okX = cardX + cardW - TWEAK_BTN_W - 14;
        int noX = okX - TWEAK_BTN_W - 8;
        pill(g, noX, btnY, TWEAK_BTN_W, TWEAK_BTN_H, PANE_HI);
        drawCentered(g, Fonts.bold(), "Cancel", noX, btnY + 10, TWEAK_BTN_W, INK);
        pill(g, okX, btnY, TWEAK_BTN_W, TWEAK_BTN_H, HUE);
        drawCentered(g, Fonts.bold(), "Save", okX, btnY + 10, TWEAK_BTN_W, ON_HUE);
        g.pose().popPose();
    }

    /* =====================================================================
     * POST — foto com legenda, ou texto centrado sobre fundo colorido.
     * ===================================================================== */

    private void paintPost(AppContext ui, int ax, int ay, int aw, int ah, int mx, int my) {
        GuiGraphics g = ui.graphics();
        boolean withPic = postPhoto != null;
        // floorMod keeps the tone index in range even when it is negative or past the end. For
        // example, -1 maps to 8 and 9 maps to 0.
        int bg = withPic ? 0xFF06080C : FEED_TONES[Math.floorMod(postToneIdx, FEED_TONES.length)];
        g.fill(ax, ay, ax + aw, ay + ah, bg);
        int topH = POST_TOP_H;
        int topCy = ay + 20;
        disc(g, ax + 22, topCy, 13, 0x33FFFFFF);
        crossGlyph(g, ax + 18, topCy - 4, -1);
        // The "Aa" button is only offered when there is no photo.
        if (!withPic) {
            // Botão "Aa" só no post de texto.
            disc(g, ax + aw - 54, topCy, 13, 0x33FFFFFF);
            drawCentered(g, Fonts.bold(), "Aa", ax + aw - 67, topCy - 4, 26, -1);
        }
        disc(g, ax + aw - 22, topCy, 13, 0x33FFFFFF);
        shutterGlyph(g, ax + aw - 28, topCy - 5, -1);
        int canvasTop = ay + topH + 4;
        int barH = POST_BAR_H;
        int canvasBot = ay + ah - barH - 4;
        if (withPic) {
            // The photo is drawn as the largest square that fits both the width (minus 8px per
            // side) and the canvas height, then centred in the leftover space.
            int side = Math.min(aw - 16, canvasBot - canvasTop);
            int px = ax + (aw - side) / 2;
            int py = canvasTop + (canvasBot - canvasTop - side) / 2;
            blitSquare(ui, postPhoto.id(), postPhoto.pixels(), px, py, side, PANE);
            roundOff(g, px, py, side, side, 12, bg);
        } else {
            String text = postField != null ? postField.getValue() : "";
            // Emptiness is checked before the placeholder replaces the text, so the placeholder is
            // drawn dimmed (0x88 alpha) while real text is drawn opaque.
            boolean empty = text == null || text.isBlank();
            if (empty) text = "Write something\u2026";
            // The wrap width is divided by 1.4 because the lines are drawn at 1.4x scale. For
            // example, aw 200 gives 160/1.4 = 114 unscaled pixels.
            List<String> lines = foldText(ui, text, (int) ((aw - 40) / 1.4F));
            // At most 6 lines are shown. The block height uses the trimmed count, so it is centred
            // vertically on the canvas.
            if (lines.size() > 6) lines = lines.subList(0, 6);
            int lineH = 15;
            int blockH = lines.size() * lineH;
            int firstY = canvasTop + (canvasBot - canvasTop - blockH) / 2;
            int textColor = empty ? 0x88FFFFFF : -1;
            for (int i = 0; i < lines.size(); i++) {
                textoEscaladoNoCentro(g, Fonts.bold(), lines.get(i), ax + aw / 2, firstY + i * lineH, 1.4F,
                        textColor);
            }
        }
        int barY = ay + ah - barH;
        int fieldX = ax + 12;
        int fieldY = barY + 4;
        int fieldH = 32;
        // This works out to aw - 68: 12px left margin, plus 44px on the right for the send disc at
        // ax+aw-28 with radius 16, plus 12px before it.
        int fieldW = aw - 12 - 44 - fieldX + ax;
        pill(g, fieldX, fieldY, fieldW, fieldH, blend(bg, 0, 85));
        String hint = withPic ? "Write a caption\u2026" : "Write your status\u2026";
        needPostField(ui, fieldX + 14, fieldY + 11, fieldW - 28, 12, hint, blend(bg, 0, 85));
        ghostText(ui, postField, hint, fieldX + 24, fieldY + 11, 0x99FFFFFF);
        // Enviar fica ativo com foto ou com texto não vazio.
        boolean canSend = withPic || postField != null && !postField.getValue().isBlank();
        int sendX = ax + aw - 28;
        int sendY = barY + 20;
        disc(g, sendX, sendY, 16, canSend ? HUE : 0x55000000);
        sendGlyph(g, sendX - 3, sendY - 4, canSend ? ON_HUE : 0x88FFFFFF);
    }

    private static List<String> foldText(AppContext ui, String text, int maxWidth) {
        return ChatRegras.dobrar(text, maxWidth, ui.font()::width);
    }

}
