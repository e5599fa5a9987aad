package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.client.MarcasDoMensageiro;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.PhotoPicker;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class MessagesApp extends AppScreen {
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE_INK = -14227838;

    /** Scenes of the flow — which screen is on top. */
    public enum Scene {
        INBOX(0),
        FEED(0),
        DIALER(0),
        SOLO(1),     // open conversation with a person
        CREW(1),     // group chat
        START(0),
        CREW_NEW(0),
        CREW_INFO(2),
        CREW_INVITE(0),
        CREW_RENAME(-1),
        MSG_MENU(-1, true),    // modal actions when touching a message
        MSG_TWEAK(-1, true),   // modal to edit the text of your own message
        POST(-1),              // composes a post from the device
        REEL(-1),
        CREW_MEMBER(-1, true), // modal with the chosen member's actions
        CARD(-1),              // your own profile card
        ASK(-1, true),         // "Are you sure?" before a destructive action
        CLIP(-1, true),
        RELAY(0),              // "send to..." — pick where the message goes
        PREFS(-1),             // settings
        SAVED(0);              // favorites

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

    private enum Peril {
        DROP_MSG,
        DROP_POST,
        KICK,
        QUIT_CREW
    }

    private Scene scene = Scene.INBOX;
    private UUID openCrewId = null;        // group aberto

    /** Message selected by long-press — feeds MSG_MENU and MSG_TWEAK. */
    private UUID pickedMsgId = null;
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    private boolean pickedMsgInCrew = false;   // true = pertence a um grupo, false = thread privado
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    /** Tipo da mensagem escolhida — controla quais ações valem no menu. */
    private String pickedMsgKind = "text";
    /** Membro escolhido no CREW_MEMBER — id e exibição para o modal. */
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";

    /** Scroll trilha da lista do momento. */
    private final Motion.Scroll listRail = new Motion.Scroll();
    private int listOff = 0;

    // ---- fields de digitação ----
    private PillField tweakField = null;
    private PillField postField = null;
    /** Foto escolhida no POST — null ⇒ post textual. */
    private GalleryPhoto postPhoto = null;
    // índice em FEED_TONES para o fundo do POST
    private int postToneIdx = 0;

    // ---- painel "Preferências" ----
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;
    private Scene prefsBackScene = Scene.INBOX;
    /** Palette de fundo do POST sem foto — troca ciclicamente. */
    private static final int[] FEED_TONES = {
            -14801870, -13808754, -12682246, -9679888, -6599184, -2079620, -1546933,
            -1005253, -15554945,
    };

    // ---- emojis rápidos para o menu de ação ----
    private static final String[] EMOJI_SET = { "\u2764", "\u2665", "\u2605", "\u263a", "\u266a", "\u2713" };

    /** Input do modal de ações do membro — painel centralizado (dono pode promover/rebaixar). */
    private boolean tapCrewMember(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        GroupView g = crewOf(ui, openCrewId);
        // If the group vanished or no member is picked, return to CREW_INFO instead of acting on
        // stale state.
        if (g == null || pickedMemberId == null) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        // target marks a current admin, which picks promote or demote. dono marks the group owner,
        // whose card offers no actions, so any inside tap just closes it.
        boolean target = g.admins().contains(pickedMemberId);
        boolean dono = g.ownerId().equals(pickedMemberId);
        boolean ownerMe = g.ownerId().equals(ui.ownerId());
        int cardW = Math.min(aw - 28, 240);
        int cardH = crewMemberHeight(dono, ownerMe);
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cx, cy, cardW, cardH)) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        int fy = cy + 50;
        if (dono) { scene = Scene.CREW_INFO; pickedMemberId = null; return true; }
        int row = 0;
        if (ownerMe) {
            if (hy >= fy && hy < fy + 22) {
                String ac = target ? "demote" : "promote";
                DeviceClient.sendAction(ui.ownerId(), "chat.group." + ac,
                        openCrewId.toString() + "|" + pickedMemberId.toString());
                ui.screen().toast(target ? "No longer admin" : "Now an admin");
                scene = Scene.CREW_INFO; pickedMemberId = null; return true;
            }
            row++;
        }
        // When the viewer owns the group, the promote/demote row sits first and pushes Remove and
        // Back down one 22-high row. Otherwise Remove is the first row.
        if (hy >= fy + row * 22 && hy < fy + (row + 1) * 22) {
            askFirst(Peril.KICK, "Remove " + pickedMemberName + " from the group?", Scene.CREW_INFO);
            return true;
        }
        if (hy >= fy + (row + 1) * 22 && hy < fy + (row + 2) * 22) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        return true;
    }

    /** Input do modal MSG_MENU — 6 emojis de reação rápida + copiar, encaminhar, favoritar, editar, apagar. */
    private boolean tapMsgMenu(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // ações disponíveis conforme o tipo da mensagem escolhida
        boolean canEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        boolean canCopy = "text".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean canForward = "text".equalsIgnoreCase(pickedMsgKind)
                || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean canDelete = mayWipe(ui);
        // View-only picks lose Forward even for text, photo or location messages, so both the row
        // count and the row order skip it.
        if (viewOnlyPick(ui)) canForward = false;          // leitura não reencaminha
        // This count must match the rows tested below, in the same order: copy, forward, favorite,
        // edit, delete, back. The initial 1 is the Back row, and Favorite always adds one. If the
        // count drifts from the branches, msgMenuHeight sizes the card wrong and taps land on the
        // wrong action.
        int actCount = 1;
        if (canCopy) actCount++;
        if (canForward) actCount++;
        actCount++;                                        // Favorite (always)
        if (canDelete) actCount++;
        if (canEdit) actCount++;
        int cardW = Math.min(aw - 32, 230);
        int cardH = msgMenuHeight(actCount);
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        // Any tap outside the card dismisses the menu, returning to the group if one is open,
        // otherwise to the private chat.
        if (!inside(hx, hy, cx, cy, cardW, cardH)) { scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true; }
        // fileira de emojis
        if (hy >= cy && hy < cy + 42) {
            int emW = cardW / EMOJI_SET.length;
            // Column index comes from the card width split into equal cells. With cardW 230 and
            // six emojis, each cell is 38 wide. The last 2 pixels give index 6, which the range
            // check below rejects.
            int idx = (int) ((hx - cx) / emW);
            if (idx < 0 || idx >= EMOJI_SET.length) return true;
            String emoji = EMOJI_SET[idx];
            if (viewOnlyPick(ui)) { ui.screen().toast("View only"); }
            else if (pickedMsgId != null) {
                if (pickedMsgInCrew && pickedMsgCrewId != null) {
                    DeviceClient.reactChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, emoji);
                } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                    DeviceClient.reactChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, emoji);
                }
                ui.screen().toast("Reacted with " + emoji);
            }
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        // ações
        int ay0 = cy + 42 + 26;                            // primeira faixa abaixo da fileira de emojis
        int row = 0;
        if (canCopy) {                                     // clipboard
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                try {
                    Minecraft.getInstance().keyboardHandler.setClipboard(
                            pickedMsgText == null ? "" : pickedMsgText);
                    ui.screen().toast("Copied");
                } catch (Throwable copyError) {
                    ui.screen().toast("Copy failed");
                }
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                return true;
            }
            row++;
        }
        if (canForward) {                                  // forward → choose target
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                scene = Scene.RELAY; jumpRail(listRail, 0); return true;
            }
            row++;
        }
        if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {   // Favorite / Unfavorite
            if (pickedMsgId != null) {
                // savedMsgs is the shared MarcasDoMensageiro.FAVORITAS set, so changes are seen by
                // every screen. salvar persists them after the change.
                if (savedMsgs.contains(pickedMsgId)) { savedMsgs.remove(pickedMsgId); ui.screen().toast("Removed from favorites"); }
                else { savedMsgs.add(pickedMsgId); ui.screen().toast("Added to favorites"); }
                MarcasDoMensageiro.salvar();
            }
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        // Favorite always takes a row, so row advances here even when its band was not hit.
        row++;
        if (canEdit) {                                     // edit (logo abaixo de Favorite)
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) { scene = Scene.MSG_TWEAK; return true; }
            row++;
        }
        if (canDelete) {                                   // delete
            if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {
                // Delete needs the same reference the reaction and edit paths use. Without it the
                // confirm dialog is never shown, because DROP_MSG would have no target.
                if ((pickedMsgInCrew && pickedMsgCrewId == null) || (!pickedMsgInCrew && pickedMsgNumber == null)) {
                    ui.screen().toast("Reference lost"); scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
                }
                Scene back = openCrewId != null ? Scene.CREW : Scene.SOLO;
                // Deleting someone else's message is offered only when mayWipe allows it, so the
                // prompt names the admin path.
                String q = pickedMsgMine ? "Delete this message?" : "Delete this message as admin?";
                askFirst(Peril.DROP_MSG, q, back);
                return true;
            }
            row++;
        }
        if (hy >= ay0 + row * 22 && hy < ay0 + (row + 1) * 22) {  // Back
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        return true;
    }

    /** Input do modal MSG_TWEAK — Cancel/Save. */
    private boolean tapMsgTweak(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int cardW = Math.min(aw - 28, 250);
        int cardH = 104;
        int cx = ax + (aw - cardW) / 2;
        int cy = ay + (ah - cardH) / 2;
        if (!inside(hx, hy, cx, cy, cardW, cardH)) { dropMsgTweak(ui); return true; }
        int btnW = 68, btnH = 28;
        int btnY = cy + cardH - btnH - 12;
        int btnSaveX = cx + cardW - btnW - 14;
        int btnCancelX = btnSaveX - btnW - 8;
        if (inside(hx, hy, btnCancelX, btnY, btnW, btnH)) { dropMsgTweak(ui); return true; }
        if (inside(hx, hy, btnSaveX, btnY, btnW, btnH)) {
            String newBody = tweakField != null ? tweakField.getValue() : "";
            // A blank edit is refused so a message is never emptied. Removal has to go through
            // Delete.
            if (newBody.isBlank()) { ui.screen().toast("No text. Use Delete."); return true; }
            if (pickedMsgInCrew && pickedMsgCrewId != null) {
                DeviceClient.editChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId, newBody);
            } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                DeviceClient.editChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId, newBody);
            } else { ui.screen().toast("Reference lost"); dropMsgTweak(ui); return true; }
            ui.screen().toast("Text updated");
            dropMsgTweak(ui);
            return true;
        }
        return true;
    }
    /** Limpa widget/ids do MSG_TWEAK + volta pra origem. */
    private void dropMsgTweak(AppContext ui) {
        // The field is dropped and nulled so the next MSG_TWEAK builds a fresh one. The picked id
        // and text are cleared as well.
        if (tweakField != null) { dropField(ui, tweakField); tweakField = null; }
        pickedMsgId = null; pickedMsgText = "";
        scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
    }

    // =========================================================================
    //  Preferences sheet
    // =========================================================================
    /** Top row of the first content card. */
    private static int prefsTop(int ay) { return ay + 38 + 6; }

    /** Draws the preferences as grouped rows under section headers. */
    private void paintPrefs(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        ui.graphics();
        paintCrest(ui, ax, ay, aw, "Settings", null, 0);
        boolean dark = ui.snapshot().caixaDeMensagens().darkTheme();
        int y = prefsTop(ay);
        // ---- Account: profile + number (read-only) ----
        y = paintPrefsHead(ui, ax, y, "Account");
        y = paintPrefsRow(ui, ax, y, aw, "Profile", ui.snapshot().ownerName(), INK_SOFT, false, false);
        y = paintPrefsRow(ui, ax, y, aw, "Number", Numbers.formatarInternacional(ui.snapshot().phoneNumber()),
                INK_SOFT, false, false);
        // ---- Appearance ----
        y = paintPrefsHead(ui, ax, y, "Appearance");
        y = paintPrefsRow(ui, ax, y, aw, "Dark theme", null, 0, true, dark);
        // ---- Notifications ----
        y = paintPrefsHead(ui, ax, y, "Notifications");
        y = paintPrefsRow(ui, ax, y, aw, "Sounds and alerts", null, 0, true, MarcasDoMensageiro.alertasLigados());
        y = paintPrefsRow(ui, ax, y, aw, "Muted chats", String.valueOf(hushed.size()), INK_SOFT, false, false);
        // ---- Messages ----
        y = paintPrefsHead(ui, ax, y, "Messages");
        y = paintPrefsRow(ui, ax, y, aw, "Favorites", String.valueOf(savedMsgs.size()), HUE_INK, false, false);
        // ---- About ----
        y = paintPrefsHead(ui, ax, y, "About");
        paintPrefsRow(ui, ax, y, aw, "Version", "Modern Phone 1.0.0", INK_SOFT, false, false);
    }

    /** Settings section header — bold caps. */
    private int paintPrefsHead(AppContext ui, int ax, int y, String label) {
        GuiGraphics gfx = ui.graphics();
        draw(gfx, Fonts.bold(), label.toUpperCase(Locale.ROOT), ax + 20, y + 8, INK_FAINT);
        return y + 22;
    }

    /** One settings row — title, then a value or a switch on the right. */
    private int paintPrefsRow(AppContext ui, int ax, int y, int aw, String title, String value,
                               int valueColor, boolean isSwitch, boolean on) {
        GuiGraphics gfx = ui.graphics();
        int h = 30;
        roundedPanel(gfx, ax + 12, y, aw - 24, h, 12,
                rowFill(heatId(7, title.hashCode()), underCursor(ax + 12, y, aw - 24, h)), 0);
        draw(gfx, Fonts.bold(), title, ax + 24, y + 11, INK);
        if (isSwitch) {
            paintSwitch(gfx, ax + aw - 60, y + 5, on);
        } else if (value != null) {
            // The value is trimmed to the width left after the bold title and a 60-pixel margin.
            String v = fit(ui.font(), value, aw - 60 - Fonts.bold().width(title));
            drawRight(ui, v, ax + aw - 24, y + 11, valueColor);
        }
        return y + h + 4;
    }

    private boolean tapPrefs(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = prefsBackScene; return true; }
        boolean dark = ui.snapshot().caixaDeMensagens().darkTheme();
        int y = prefsTop(ay) + 22;
        // The hit offsets here have to track paintPrefs. The first band starts 22 below prefsTop,
        // skipping the "Account" header, and maps to the Profile row. A tap there opens CARD. The
        // jumps of 90 and 56 step over the row heights and headers drawn in between; if the
        // painted layout changes, these numbers must change with it.
        if (inside(hx, hy, ax + 12, y, aw - 24, 34)) { scene = Scene.CARD; return true; } y += 90;
        if (inside(hx, hy, ax + 12, y, aw - 24, 34)) {
            // The theme flag is read from the snapshot, not kept locally, so the switch only flips
            // on screen after the device sends back the updated state. A second tap before then
            // sends the same value again.
            DeviceClient.setChatTheme(ui.ownerId(), !dark);
            ui.screen().toast(dark ? "Light theme" : "Dark theme");
            return true;
        } y += 56;
        // The new state is computed before the call so the toast reports exactly what was stored.
        if (inside(hx, hy, ax + 12, y, aw - 24, 34)) { boolean on = !MarcasDoMensageiro.alertasLigados(); MarcasDoMensageiro.ligarAlertas(on); ui.screen().toast(on ? "Notifications on" : "Notifications muted"); return true; }
        // Skipping 90 passes over the Muted chats row, which has no tap action, and the "Messages"
        // header, landing on the Favorites row.
        y += 90;                                           // skips Muted chats — read-only count
        if (inside(hx, hy, ax + 12, y, aw - 24, 34)) { jumpRail(listRail, 0); scene = Scene.SAVED; return true; }
        return true;
    }

    // =========================================================================
    //  Favoritas (mensagens marcadas pelo dono)
    // =========================================================================
    private void paintSaved(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        paintCrest(ui, ax, ay, aw, "Favorites", null, 0);
        int y = ay + 38 + 6;
        // An empty set shows the placeholder and returns early, before the scissor is set up, so
        // no scissor or pose needs undoing.
        if (savedMsgs.isEmpty()) { paintVoid(ui, ax, y + 40, aw, "No favorites", "Hold a message and choose Favorite.", 0); return; }
        // colheita de cada conversa, mantendo a ordem original
        int top = y, bot = ay + ah;
        scissorLogical(ui, ax, top, ax + aw, bot);
        gfx.pose().pushPose();
        gfx.pose().translate(0.0F, -listOff, 0.0F);
        // Private threads are listed first, then groups, each in snapshot message order. Deleted
        // messages are skipped even while their ids remain in the saved set.
        for (ThreadView t : ui.snapshot().caixaDeMensagens().privateThreads())
            for (ChatMessage m : t.messages()) if (savedMsgs.contains(m.id()) && !m.deleted()) y = paintSavedRow(ui, ax, y, aw, m, t.otherName());
        for (GroupView g : ui.snapshot().caixaDeMensagens().groups())
            for (ChatMessage m : g.messages()) if (savedMsgs.contains(m.id()) && !m.deleted()) y = paintSavedRow(ui, ax, y, aw, m, g.name());
        gfx.pose().popPose(); semRecorte(ui);
        // Content height is the final y minus top, which bounds how far listOff can scroll.
        closeRail(listRail, top, bot, y - top);
    }
    private int paintSavedRow(AppContext ui, int ax, int ay, int aw, ChatMessage m, String context) {
        GuiGraphics gfx = ui.graphics();
        int h = 52;
        // The hover test subtracts listOff because rows are drawn inside the translated pose while
        // the cursor is in screen space. A null id falls back to the row's y as the heat key.
        roundedPanel(gfx, ax + 12, ay, aw - 24, h - 6, 12, rowFill(heatId(6, m.id() == null ? ay : m.id().hashCode()), underCursor(ax + 12, ay - listOff, aw - 24, h - 6)), 0);
        starGlyph(gfx, ax + 22, ay + 9, -15043);
        draw(gfx, Fonts.bold(), fit(ui.font(), m.senderName(), aw - 110), ax + 34, ay + 8, INK);
        // The chat name is shown only when it differs from the sender, so a private thread with
        // the same person is not labelled twice.
        if (context != null && !context.equals(m.senderName())) drawRight(ui, fit(ui.font(), context, 90), ax + aw - 24, ay + 8, INK_FAINT);
        String body = m.body() == null ? "" : m.body();
        draw(ui, fit(ui.font(), body, aw - 56), ax + 24, ay + 24, INK_SOFT);
        return ay + h;
    }
    private boolean tapSaved(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        if (onBack(hx, hy, ax, ay)) { scene = Scene.PREFS; return true; }
        return true;
    }

    // =========================================================================
    //  Painel POST
    // =========================================================================
    private boolean tapPost(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        boolean hasPhoto = postPhoto != null;
        int topH = 42;
        int bottomH = 40;
        int topCy = ay + 20;
        // fechar (canto superior-esquerdo)
        if (inside(hx, hy, ax + 8, topCy - 14, 28, 28)) {
            // Closing the post also drops the chosen photo and the text field, so the next POST
            // opens empty.
            scene = Scene.FEED;
            postPhoto = null;
            if (postField != null) { dropField(ui, postField); postField = null; }
            return true;
        }
        // foto: escolhe uma ou remove a atual
        if (inside(hx, hy, ax + aw - 36, topCy - 14, 28, 28)) {
            // The same button toggles: it removes the current photo, or opens the picker, whose
            // callback stores the choice later.
            if (hasPhoto) postPhoto = null;
            else pickPhoto(ui, ax, ay, aw, ah, p -> postPhoto = p);
            return true;
        }
        // cor de fundo (só sem foto)
        if (!hasPhoto && inside(hx, hy, ax + aw - 68, topCy - 14, 28, 28)) {
            // The index wraps modulo the nine tones. For example, from index 8 it goes back to 0.
            postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
            return true;
        }
        // botão circular de postar na barra inferior
        int barY = ay + ah - bottomH;
        int sendCx = ax + aw - 28;
        int sendCy = barY + 20;
        // The send button is a circle of radius 18 around its centre, so corner taps of its
        // bounding box do not post.
        if (Math.hypot(hx - sendCx, hy - sendCy) <= 18.0) {
            firePost(ui);
            return true;
        }
        int areaTop = ay + topH + 4;
        int areaBot = barY - 4;
        if (hy >= areaTop && hy <= areaBot) {
            if (!hasPhoto) {
                postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
                return true;
            }
            // A photo is shown as the largest centred square that fits the area, and taps on it
            // are consumed without action.
            int side = Math.min(aw - 16, areaBot - areaTop);
            int px = ax + (aw - side) / 2;
            int py = areaTop + (areaBot - areaTop - side) / 2;
            if (inside(hx, hy, px, py, side, side)) {
                return true;
            }
        }
        return true;
    }

    /** Abre um PhotoPicker com as fotos da galeria e entrega a escolhida ao callback. */
    private void pickPhoto(AppContext ui, int ax, int ay, int aw, int ah, Consumer<GalleryPhoto> onPick) {
        // A missing gallery gives an empty list, so the picker always receives a non-null list.
        List<GalleryPhoto> photos = ui.snapshot().gallery() != null ? ui.snapshot().gallery().photos() : List.of();
        int px = ax + 8;
        int py = ay + 30;
        // Picker size is kept to at least 40 by 40 so a tiny app area still gets a usable panel.
        int pw = Math.max(40, aw - 16);
        int ph = Math.max(40, ah - 50);
        PhotoPicker picker = new PhotoPicker(px, py, pw, ph, photos, onPick, ui.theme(),
                ui.screen().cacheDeTextura());
        ui.screen().openPicker(picker);
    }
}
