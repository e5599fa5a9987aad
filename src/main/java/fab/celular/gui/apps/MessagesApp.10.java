/*
 * Handles taps and some painting for a chat app screen in a phone GUI: the crew member card, the
 * per-message action menu and edit dialog, the settings and favorites screens, and the feed post
 * composer. The `scene` field selects which screen is active, and every tap handler returns true
 * on every branch, so it always consumes the click. Each handler rebuilds the same geometry its
 * screen is drawn with and maps the click to a row or button from that. The picked-message fields
 * are set before `MSG_MENU` opens, and they carry the target from `tapMsgMenu` to `tapMsgTweak`;
 * `dropMsgTweak` then clears them. Favorites and muted chats live in sets shared with
 * `MarcasDoMensageiro`, so changes made here show up there.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.GroupView;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.PhotoPicker;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class MessagesApp extends AppScreen {

    /**
     * ARGB text colors: main text, secondary values, faint headers and origin names, and an accent
     * used for the favorites count in settings.
     */
    private int INK       = 0xFFF5F7FB;
    private int INK_SOFT  = 0xFFA3ACBC;
    private int INK_FAINT = 0xFF79839A;
    private int HUE_INK   = 0xFF26E682;

    /**
     * The one-argument constructor makes a scene non-modal. `MSG_MENU`, `MSG_TWEAK`,
     * `CREW_MEMBER`, `ASK` and `CLIP` are the scenes that pass `modal` as true.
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
        /** Action menu on a single message: react, copy, forward, favorite, edit, delete. */
        MSG_MENU(-1, true),
        /** Edit the text of a message you own. */
        MSG_TWEAK(-1, true),
        /** Compose a post: photo or colored background plus caption. */
        POST(-1),
        REEL(-1),
        /** Member card with promote/demote/remove for a single member. */
        CREW_MEMBER(-1, true),
        CARD(-1),
        /** Confirmation before a risky action. */
        ASK(-1, true),
        CLIP(-1, true),
        /** Forward the picked message. */
        RELAY(0),
        /** Settings: account, theme, notifications, favorites. */
        PREFS(-1),
        /** Favorite messages. */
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

    /** Actions that ask for confirmation first. */
    private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }

    private Scene scene = Scene.INBOX;

    /**
     * When this is non-null a crew chat is open; the message dialogs use it to choose `CREW` or
     * `SOLO` as the scene to return to.
     */
    private UUID openCrewId = null;
    /** Target of the open MSG_MENU / MSG_TWEAK. */
    private UUID pickedMsgId = null;
    /**
     * Text put on the clipboard by Copy; a null value is copied as an empty string.
     */
    private String pickedMsgText = "";
    private boolean pickedMsgMine = false;
    /**
     * Selects the group endpoints (with `pickedMsgCrewId`) or the private ones (with
     * `pickedMsgNumber`) for react, edit and delete.
     */
    private boolean pickedMsgInCrew = false;
    /** Crew the message belongs to (crew context only). */
    private UUID pickedMsgCrewId = null;
    /** Counterparty number for a private thread. */
    private String pickedMsgNumber = null;
    /**
     * Compared case-insensitively with "text", "photo" and "location" to decide which action rows
     * the menu shows.
     */
    private String pickedMsgKind = "text";
    /** Member picked for the member card. */
    private UUID pickedMemberId = null;
    private String pickedMemberName = "";
    /**
     * `listOff` is the vertical offset the favorites list is drawn at; `listRail` is reset to 0 by
     * `jumpRail` whenever `RELAY` or `SAVED` opens, so those lists start at the top.
     */
    private final Motion.Scroll listRail = new Motion.Scroll();
    private int listOff = 0;
    private PillField tweakField = null;

    // === compose state and feed tone rotation ===
    private PillField postField = null;
    private GalleryPhoto postPhoto  = null;
    /**
     * Index into `FEED_TONES`, advanced modulo its length: with nine tones, index 8 wraps to 0.
     */
    private int postToneIdx = 0;
    private static final int[] FEED_TONES = {
            0xFF1E2432, 0xFF2D4B8E, 0xFF3E7BFA, 0xFF6C4BF0, 0xFF9B4DF0,
            0xFFE0447C, 0xFFE8654B, 0xFFF0A93B, 0xFF12A67F
    };

    /** Marcas do mensageiro: conversas silenciadas e mensagens favoritas. */
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    /**
     * Holds the same set object as `MarcasDoMensageiro.FAVORITAS`, so toggling a favorite here
     * changes that shared set directly; `tapMsgMenu` calls `salvar()` after each change.
     */
    private final Set<UUID> savedMsgs = MarcasDoMensageiro.FAVORITAS;
    /**
     * The scene that the back button in settings returns to.
     */
    private Scene prefsBackScene = Scene.INBOX;

    /** Fixed emote grid for the message action menu. */
    private static final String[] EMOJI_SET = {"❤", "♥", "★", "☺", "♪", "✓"};

    /**
     * The card has width min(w - 28, 240), is centered in the panel, and has rows 22 px high
     * starting 50 px below its top. When the viewer owns the crew, the rows are promote/demote,
     * remove, close; otherwise they are remove, close. For example, with bodyY = 150 and the
     * viewer as owner: y 150–171 toggles admin, 172–193 asks to remove, and 194–215 closes. A tap
     * anywhere else inside the card does nothing.
     */
    private boolean tapCrewMember(AppContext ui, double mx, double my,
                                  int px, int py, int w, int h) {
        GroupView crew = crewOf(ui, openCrewId);
        // If the crew vanished from the snapshot or no member is picked, the card cannot be laid
        // out, so it falls back to the member list.
        if (crew == null || pickedMemberId == null) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        boolean targetAdmin = crew.admins().contains(pickedMemberId);
        boolean targetOwner = crew.ownerId().equals(pickedMemberId);
        boolean self = crew.ownerId().equals(ui.ownerId());
        int cardW = Math.min(w - 28, 240);
        int cardH = crewMemberHeight(targetOwner, self);
        int cardX = px + (w - cardW) / 2;
        int cardY = py + (h - cardH) / 2;
        if (!inside(mx, my, cardX, cardY, cardW, cardH)) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        int bodyY = cardY + 50;
        // This check comes after the inside-card test, so any tap inside the owner's card just
        // closes it.
        if (targetOwner) {
            // The owner can't be moderated.
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        int row = 0;
        if (self) {
            if (my >= bodyY && my < bodyY + 22) {
                String sub = targetAdmin ? "demote" : "promote";
                // Sends "chat.group.promote" or "chat.group.demote" with the payload
                // "crewId|memberId", choosing by the member's current admin status.
                DeviceClient.sendAction(ui.ownerId(),
                        "chat.group." + sub, openCrewId.toString() + "|" + pickedMemberId.toString());
                ui.screen().toast(targetAdmin ? "No longer admin" : "Now an admin");
                scene = Scene.CREW_INFO; pickedMemberId = null; return true;
            }
            row++;
        }
        if (my >= bodyY + row * 22 && my < bodyY + (row + 1) * 22) {
            // Removal goes through a confirmation first; `pickedMemberId` is left set here, unlike
            // the other exits.
            askFirst(Peril.KICK, "Remove " + pickedMemberName + " from the group?",
                    Scene.CREW_INFO);
            return true;
        }
        row++;
        if (my >= bodyY + row * 22 && my < bodyY + (row + 1) * 22) {
            scene = Scene.CREW_INFO; pickedMemberId = null; return true;
        }
        return true;
    }

    /**
     * The layout must match what `msgMenuHeight(rows)` draws: a 42 px reaction strip, a 26 px gap,
     * then 22 px rows in the order copy, forward, favorite, edit, delete, cancel. Favorite and
     * cancel are always present. For example, your own text message that you may delete, outside
     * view-only mode, gives rows = 6, with copy at top to top+21, forward at +22, favorite at +44,
     * edit at +66, delete at +88 and cancel at +110.
     */
    private boolean tapMsgMenu(AppContext ui, double mx, double my,
                               int px, int py, int w, int h) {
        boolean canEdit = pickedMsgMine && "text".equalsIgnoreCase(pickedMsgKind);
        // Copiar: só texto e localização.
        boolean canCopy = "text".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        // Encaminhar: texto, foto e localização; some em modo somente leitura.
        boolean canForward = "text".equalsIgnoreCase(pickedMsgKind)
                || "photo".equalsIgnoreCase(pickedMsgKind)
                || "location".equalsIgnoreCase(pickedMsgKind);
        boolean canDelete = mayWipe(ui);
        // In view-only mode the forward row is dropped, and a reaction tap only shows a toast.
        if (viewOnlyPick(ui)) canForward = false;
        int rows = 1 + (canCopy ? 1 : 0) + (canForward ? 1 : 0)
                + 1 + (canDelete ? 1 : 0) + (canEdit ? 1 : 0);
        int cardW = Math.min(w - 32, 230);
        int cardH = msgMenuHeight(rows);
        int cardX = px + (w - cardW) / 2;
        int cardY = py + (h - cardH) / 2;
        if (!inside(mx, my, cardX, cardY, cardW, cardH)) {
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO; return true;
        }
        // Reaction row: one slot per emote, click maps to nth emote.
        if (my >= cardY && my < cardY + 42) {
            // Slot width uses integer division. With cardW = 230 and six emotes, slotW = 38, so a
            // click 200 px into the card picks index 5. A click 228 px in gives index 6, which is
            // out of range, so it falls through to the row checks and hits nothing.
            int slotW = cardW / EMOJI_SET.length;
            int idx = (int) ((mx - cardX) / slotW);
            if (idx >= 0 && idx < EMOJI_SET.length) {
                String emote = EMOJI_SET[idx];
                if (viewOnlyPick(ui)) {
                    ui.screen().toast("View only");
                } else if (pickedMsgId != null) {
                    // The reaction endpoint is chosen by context; the toast and the return to the
                    // chat happen whether or not either call is made.
                    if (pickedMsgInCrew && pickedMsgCrewId != null) {
                        DeviceClient.reactChatGroupMessage(ui.ownerId(),
                                pickedMsgCrewId.toString(), pickedMsgId, emote);
                    } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                        DeviceClient.reactChatPrivateMessage(ui.ownerId(),
                                pickedMsgNumber, pickedMsgId, emote);
                    }
                    ui.screen().toast("Reacted with " + emote);
                }
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                return true;
            }
        }
        int top = cardY + 42 + 26;
        int row = 0;
        if (canCopy) {
            if (my >= top + row * 22 && my < top + (row + 1) * 22) {
                // Any Throwable from the clipboard call becomes a "Copy failed" toast instead of
                // escaping the click handler; the menu closes either way.
                try {
                    class_310.method_1551().field_1774
                            .method_1455(pickedMsgText == null ? "" : pickedMsgText);
                    ui.screen().toast("Copied");
                } catch (Throwable t) {
                    ui.screen().toast("Copy failed");
                }
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                return true;
            }
            row++;
        }
        if (canForward) {
            if (my >= top + row * 22 && my < top + (row + 1) * 22) {
                // Leaves the picked-message fields in place for `RELAY` to use, and scrolls its
                // list to the top.
                scene = Scene.RELAY; jumpRail(listRail, 0); return true;
            }
            row++;
        }
        // Favoritar toggle
        if (my >= top + row * 22 && my < top + (row + 1) * 22) {
            // With a null id the row only closes the menu; otherwise it flips the message's
            // membership in the shared favorites set and saves it.
            if (pickedMsgId != null) {
                if (savedMsgs.contains(pickedMsgId)) {
                    savedMsgs.remove(pickedMsgId); ui.screen().toast("Removed from favorites");
                } else {
                    savedMsgs.add(pickedMsgId); ui.screen().toast("Added to favorites");
                }
                MarcasDoMensageiro.salvar();
            }
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        row++;
        if (canEdit) {
            if (my >= top + row * 22 && my < top + (row + 1) * 22) {
                scene = Scene.MSG_TWEAK;
                return true;
            }
            row++;
        }
        if (canDelete) {
            if (my >= top + row * 22 && my < top + (row + 1) * 22) {
                // The picked message lacks the crew id or number it needs.
                if ((pickedMsgInCrew && pickedMsgCrewId == null)
                        || (!pickedMsgInCrew && pickedMsgNumber == null)) {
                    ui.screen().toast("Reference lost");
                    scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                    return true;
                }
                // Only the scene to return to is passed on; the picked-message fields stay set
                // while the confirmation is open.
                Scene back = openCrewId != null ? Scene.CREW : Scene.SOLO;
                // Deleting someone else's message is worded as an admin action.
                String prompt = pickedMsgMine
                        ? "Delete this message?"
                        : "Delete this message as admin?";
                askFirst(Peril.DROP_MSG, prompt, back);
                return true;
            }
            row++;
        }
        // Cancel
        if (my >= top + row * 22 && my < top + (row + 1) * 22) {
            scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
            return true;
        }
        return true;
    }

    /**
     * The dialog is a fixed 104 px high, with width min(w - 28, 250). Save and Cancel are 68×28
     * buttons placed 12 px above the card bottom; Save is 14 px in from the right edge, and Cancel
     * sits 8 px to its left. For example, cardX = 20, cardW = 250 and cardY = 100 give saveX =
     * 188, cancelX = 112 and saveY = 164. A tap outside the card cancels, like the Cancel button
     * does.
     */
    private boolean tapMsgTweak(AppContext ui, double mx, double my,
                                int px, int py, int w, int h) {
        int cardW = Math.min(w - 28, 250);
        int cardX = px + (w - cardW) / 2;
        int cardY = py + (h - 104) / 2;
        if (!inside(mx, my, cardX, cardY, cardW, 104)) { dropMsgTweak(ui); return true; }
        int gh = 28;
        int saveY = cardY + 104 - gh - 12;
        int saveX = cardX + cardW - 68 - 14;
        int cancelX = saveX - 68 - 8;
        if (inside(mx, my, cancelX, saveY, 68, gh)) { dropMsgTweak(ui); return true; }
        if (inside(mx, my, saveX, saveY, 68, gh)) {
            String txt = tweakField != null ? tweakField.method_1882() : "";
            // Blank includes whitespace-only text; the dialog stays open so the user can keep
            // typing or cancel.
            if (txt.isBlank()) { ui.screen().toast("No text. Use Delete."); return true; }
            if (pickedMsgInCrew && pickedMsgCrewId != null) {
                DeviceClient.editChatGroupMessage(ui.ownerId(),
                        pickedMsgCrewId.toString(), pickedMsgId, txt);
            } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                DeviceClient.editChatPrivateMessage(ui.ownerId(),
                        pickedMsgNumber, pickedMsgId, txt);
            } else {
                // Without a crew id or number there is no endpoint to call, so the edit is
                // abandoned and the dialog closed.
                ui.screen().toast("Reference lost"); dropMsgTweak(ui); return true;
            }
            ui.screen().toast("Text updated");
            dropMsgTweak(ui);
            return true;
        }
        return true;
    }

    /**
     * Releases the edit field before dropping the reference, and clears only the picked id and
     * text; the other picked-message fields keep their values until the next pick.
     */
    private void dropMsgTweak(AppContext ui) {
        if (tweakField != null) { dropField(ui, tweakField); tweakField = null; }
        pickedMsgId = null; pickedMsgText = "";
        scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
    }

    // === Preferências ===
    private static int prefsTop(int py) { return py + 38 + 6; }

    /**
     * Each head advances y by 22 px and each row by 34 px, with the y returned by one call fed
     * into the next; `tapPrefs` hard-codes offsets that depend on this exact order.
     */
    private void paintPrefs(AppContext ui, int px, int py, int w, int h, int mx, int my) {
        ui.graphics();
        paintCrest(ui, px, py, w, "Settings", null, 0);
        // The dark-theme switch shows the value from the snapshot, not a local flag.
        boolean tema = ui.snapshot().caixaDeMensagens().darkTheme();
        int y = prefsTop(py);
        y = paintPrefsHead(ui, px, y, "Account");
        y = paintPrefsRow(ui, px, y, w, "Profile", ui.snapshot().ownerName(), INK_SOFT, false, false);
        y = paintPrefsRow(ui, px, y, w, "Number", Numbers.formatarInternacional(ui.snapshot().phoneNumber()), INK_SOFT, false, false);
        y = paintPrefsHead(ui, px, y, "Appearance");
        y = paintPrefsRow(ui, px, y, w, "Dark theme", null, 0, true, tema);
        y = paintPrefsHead(ui, px, y, "Notifications");
        y = paintPrefsRow(ui, px, y, w, "Sounds and alerts", null, 0, true, MarcasDoMensageiro.alertasLigados());
        y = paintPrefsRow(ui, px, y, w, "Muted chats", String.valueOf(hushed.size()), INK_SOFT, false, false);
        y = paintPrefsHead(ui, px, y, "Messages");
        y = paintPrefsRow(ui, px, y, w, "Favorites", String.valueOf(savedMsgs.size()), HUE_INK, false, false);
        y = paintPrefsHead(ui, px, y, "About");
        paintPrefsRow(ui, px, y, w, "Version", "Modern Phone 1.0.0", INK_SOFT, false, false);
    }

    /**
     * `Locale.ROOT` keeps the uppercasing the same in every default locale.
     */
    private int paintPrefsHead(AppContext ui, int px, int y, String t) {
        draw(ui.graphics(), Fonts.bold(), t.toUpperCase(Locale.ROOT), px + 20, y + 8, INK_FAINT);
        return y + 22;
    }

    /**
     * A row is a 30 px panel plus a 4 px gap, so it returns y + 34. A toggle row draws only the
     * switch; otherwise the value is trimmed to w - 60 minus the label's bold width and
     * right-aligned 24 px from the edge. A null value draws no text.
     */
    private int paintPrefsRow(AppContext ui, int px, int y, int w, String label,
                              String value, int vColor, boolean toggle, boolean on) {
        class_332 g = ui.graphics();
        roundedPanel(g, px + 12, y, w - 24, 30, 12,
                rowFill(heatId(7, label.hashCode()), underCursor(px + 12, y, w - 24, 30)), 0);
        draw(g, Fonts.bold(), label, px + 24, y + 11, INK);
        if (toggle) {
            paintSwitch(g, px + w - 60, y + 5, on);
        } else if (value != null) {
            String v = fit(ui.font(), value, w - 60 - Fonts.bold().method_1727(label));
            drawRight(ui, v, px + w - 24, y + 11, vColor);
        }
        return y + 34;
    }

    /**
     * Offsets follow the `paintPrefs` stack, starting from prefsTop. Profile is at +22 (after the
     * Account head). Dark theme is 90 below that (two rows plus one head). Sounds is 56 further
     * (one row plus one head), and Favorites is 90 after that. The Number, Muted chats and Version
     * rows have no tap action.
     */
    private boolean tapPrefs(AppContext ui, double mx, double my, int px, int py, int w, int h) {
        if (onBack(mx, my, px, py)) { scene = prefsBackScene; return true; }
        boolean tema = ui.snapshot().caixaDeMensagens().darkTheme();
        int y = prefsTop(py) + 22;
        // Profile row -> open the Card editor.
        if (inside(mx, my, px + 12, y, w - 24, 34)) { scene = Scene.CARD; return true; }
        y += 90;
        // Dark theme toggle.
        if (inside(mx, my, px + 12, y, w - 24, 34)) {
            // Sends the negation of the snapshot's theme, and the toast names the new one: a dark
            // snapshot yields "Light theme".
            DeviceClient.setChatTheme(ui.ownerId(), !tema);
            ui.screen().toast(tema ? "Light theme" : "Dark theme");
            return true;
        }
        y += 56;
        if (inside(mx, my, px + 12, y, w - 24, 34)) {
            // Alerts are flipped locally through `MarcasDoMensageiro`, not sent with a
            // `DeviceClient` call.
            boolean novo = !MarcasDoMensageiro.alertasLigados();
            MarcasDoMensageiro.ligarAlertas(novo);
            ui.screen().toast(novo ? "Notifications on" : "Notifications muted");
            return true;
        }
        y += 90;
        // Favorites row opens the saved-list scene.
        if (inside(mx, my, px + 12, y, w - 24, 34)) {
            jumpRail(listRail, 0); scene = Scene.SAVED; return true;
        }
        return true;
    }

    /**
     * Private threads are scanned before groups, and matching rows are drawn in that order; saved
     * ids whose message is deleted or no longer present are skipped. A non-empty set with no
     * matches draws an empty list, not the placeholder. `closeRail` receives the total content
     * height, cx - top.
     */
    private void paintSaved(AppContext ui, int px, int py, int w, int h, int mx, int my) {
        class_332 g = ui.graphics();
        paintCrest(ui, px, py, w, "Favorites", null, 0);
        int top = py + 38 + 6, bot = py + h;
        if (savedMsgs.isEmpty()) {
            paintVoid(ui, px, top + 40, w, "No favorites",
                    "Hold a message and choose Favorite.", 0);
            return;
        }
        int cx = top;
        scissorLogical(ui, px, top, px + w, bot);
        g.method_51448().method_22903();
        // The rows are drawn shifted up by `listOff` and clipped to the area below the header.
        g.method_51448().method_46416(0, -listOff, 0);
        // varre DMs + grupos procurando msgs salvas.
        for (ThreadView t : ui.snapshot().caixaDeMensagens().privateThreads()) {
            for (ChatMessage msg : t.messages()) {
                if (!savedMsgs.contains(msg.id()) || msg.deleted()) continue;
                cx = paintSavedRow(ui, px, cx, w, msg, t.otherName());
            }
        }
        for (GroupView gv : ui.snapshot().caixaDeMensagens().groups()) {
            for (ChatMessage msg : gv.messages()) {
                if (!savedMsgs.contains(msg.id()) || msg.deleted()) continue;
                cx = paintSavedRow(ui, px, cx, w, msg, gv.name());
            }
        }
        g.method_51448().method_22909();
        semRecorte(ui);
        closeRail(listRail, top, bot, cx - top);
    }

    /**
     * Each row takes 52 px, with a 46 px panel. The hover test subtracts `listOff` because the
     * rows are drawn translated while the cursor is not: a row at cy = 200 with `listOff` = 60 is
     * on screen at 140. A null id falls back to cy as the fill seed.
     */
    private int paintSavedRow(AppContext ui, int px, int cy, int w,
                              ChatMessage msg, String from) {
        class_332 g = ui.graphics();
        int rowH = 52;
        roundedPanel(g, px + 12, cy, w - 24, rowH - 6, 12,
                rowFill(heatId(6, msg.id() == null ? cy : msg.id().hashCode()), underCursor(px + 12, cy - listOff, w - 24, rowH - 6)), 0);
        starGlyph(g, px + 22, cy + 9, 0xFFFFC53D);
        draw(g, Fonts.bold(), fit(ui.font(), msg.senderName(), w - 110), px + 34, cy + 8, INK);
        // The origin (thread partner or group name) is shown only when it differs from the sender
        // name.
        if (from != null && !from.equals(msg.senderName())) {
            drawRight(ui, fit(ui.font(), from, 90), px + w - 24, cy + 8, INK_FAINT);
        }
        String body = msg.body() == null ? "" : msg.body();
        draw(ui, fit(ui.font(), body, w - 56), px + 24, cy + 24, INK_SOFT);
        return cy + rowH;
    }

    /**
     * Favorite rows are not tappable; only the back button acts, returning to settings.
     */
    private boolean tapSaved(AppContext ui, double mx, double my, int px, int py, int w, int h) {
        if (onBack(mx, my, px, py)) { scene = Scene.PREFS; return true; }
        return true;
    }

    // === Composer de foto do feed ===
    private boolean tapPost(AppContext ui, double mx, double my,
                            int px, int py, int w, int h) {
        // `hasPhoto` is read once, before any change, so a single tap acts on the state the screen
        // was drawn with. The top strip holds 28 px buttons centered at py + 20: close on the
        // left, photo at the right edge, and a tone button 68 px from the right shown only without
        // a photo. With w = 200, the photo button spans px+164 to px+192 and the tone button spans
        // px+132 to px+160.
        boolean hasPhoto = postPhoto != null;
        int strip = 42;
        int btnSide = 28;
        int stripCy = py + 20;
        // Closing discards the photo and releases the caption field; the tone index is kept for
        // the next post.
        if (inside(mx, my, px + 8, stripCy - btnSide / 2, btnSide, btnSide)) {
            scene = Scene.FEED;
            postPhoto = null;
            if (postField != null) { dropField(ui, postField); postField = null; }
            return true;
        }
        if (inside(mx, my, px + w - 8 - btnSide, stripCy - btnSide / 2, btnSide, btnSide)) {
            // The photo button toggles: it clears the photo, or opens the picker, whose callback
            // sets `postPhoto` later.
            if (hasPhoto) postPhoto = null;
            else pickPhoto(ui, px, py, w, h, p -> postPhoto = p);
            return true;
        }
        if (!hasPhoto && inside(mx, my, px + w - 68,
                stripCy - btnSide / 2, btnSide, btnSide)) {
            postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
            return true;
        }
        int bottomY = py + h - 40;
        int sendCx = px + w - 28, sendCy = bottomY + 20;
        // The send button is a circle of radius 18 centered 28 px from the right edge and 20 px
        // above the panel bottom.
        if (Math.hypot(mx - sendCx, my - sendCy) <= 18) {
            firePost(ui);
            return true;
        }
        int areaTop = py + strip + 4;
        int areaBot = bottomY - 4;
        // Taps on the strip or bottom bar that missed every button are consumed here.
        if (my < areaTop || my > areaBot) return true;
        if (!hasPhoto) {
            // Without a photo, tapping the background area also cycles the tone.
            postToneIdx = (postToneIdx + 1) % FEED_TONES.length;
            return true;
        }
        int photoSide = Math.min(w - 16, areaBot - areaTop);
        int photoX = px + (w - photoSide) / 2;
        int photoY = areaTop + (areaBot - areaTop - photoSide) / 2;
        if (inside(mx, my, photoX, photoY, photoSide, photoSide)) return true;
        return true;
    }

    /** Opens the gallery picker; the chosen photo goes to onSelected. */
    private void pickPhoto(AppContext ui, int px, int py, int w, int h,
                           Consumer<GalleryPhoto> onSelected) {
        // A null gallery gives an empty list, so the picker still opens. Its size is clamped to at
        // least 40×40: w = 30 gives browserW = max(40, 14) = 40.
        List<GalleryPhoto> photos = ui.snapshot().gallery() != null
                ? ui.snapshot().gallery().photos() : List.of();
        int browserX = px + 8, browserY = py + 30;
        int browserW = Math.max(40, w - 16), browserH = Math.max(40, h - 50);
        PhotoPicker pk =
                new PhotoPicker(browserX, browserY, browserW, browserH,
                        photos, onSelected, ui.theme(), ui.screen().cacheDeTextura());
        ui.screen().openPicker(pk);
    }
}
