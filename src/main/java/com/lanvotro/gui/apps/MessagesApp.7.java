package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.ContactView;
import com.lanvotro.data.chat.GroupView;
import com.lanvotro.data.chat.StatusPost;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Fonts;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Mensagens - conversas privadas, grupos e o mural de estados.
 */
public final class MessagesApp extends AppScreen {

    // === paleta ===
    private int PANE = -15065302;
    private int PANE_HI = -14407112;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int HUE = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;

    // === dialogo de seguranca - acoes que pedem confirmacao antes de rodar ===
    private enum Peril { DROP_MSG, DROP_POST, KICK, QUIT_CREW }
    private Peril periling = null;
    private String perilText = "";
    private Scene perilBackScene = Scene.INBOX;

    // === Estado transiente ===
    public enum Scene {
        INBOX(0), FEED(0), DIALER(0),
        SOLO(1), CREW(1),
        START(0), CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1),
        MSG_MENU(-1, true), MSG_TWEAK(-1, true), POST(-1),
        REEL(-1), CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true), CLIP(-1, true),
        RELAY(0), PREFS(-1), SAVED(0);

        final int rail;
        final boolean modal;
        Scene(int rail) { this(rail, false); }
        Scene(int rail, boolean modal) { this.rail = rail; this.modal = modal; }
    }

    private Scene scene = Scene.INBOX;

    private UUID openCrewId = null;
    private UUID pickedMsgId = null;
    private boolean pickedMsgInCrew = false;
    private UUID pickedMsgCrewId = null;
    private String pickedMsgNumber = null;
    private UUID pickedMemberId = null;
    private UUID reelAuthorId = null;
    private PillField reelReplyField = null;
    private boolean reelFansOpen = false;

    // === pintores por cena ===
    private final EnumMap<Scene, Brush> brushes = new EnumMap<>(Scene.class);

    private static final int[] FEED_TONES = {-14801870, -13808754, -12682246, -9679888, -6599184, -2079620, -1546933, -1005253, -15554945};

    private void paintReel(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        StatusPost sp = postOf(ui, reelAuthorId);
        if (sp == null) {
            // o post sumiu enquanto o reel estava aberto - volta ao mural
            scene = Scene.FEED;
            return;
        }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        boolean withPic = sp.photo() != null && !sp.photo().isBlank();
        String text = sp.text() == null ? "" : sp.text();
        boolean wordsOnly = !withPic && !text.isBlank();

        // o palco todo: foto fica no preto; so post de texto ganha o tom do post
        int sheetTint = wordsOnly ? toneOfPost(sp) : 0xFF000000;
        gfx.fill(ax, ay, ax + aw, ay + ah, sheetTint);

        // fita do tempo restante: encolhe conforme o post envelhece
        int gaugeH = 4;
        // With no level loaded the current tick is taken as the post's own time, so oldness is 0
        // and the gauge is drawn full.
        long tickNow = Minecraft.getInstance().level != null ? Minecraft.getInstance().level.getGameTime() : sp.gameTime();
        long oldness = Math.max(0L, tickNow - sp.gameTime());
        // The gauge drains linearly from full to empty over 24000 ticks and is clamped at zero, so
        // an older post shows an empty track. For example, 6000 ticks old gives leftFrac 0.75, and
        // with gaugeW 200 the fill is 150.
        float leftFrac = Math.max(0f, 1f - oldness / (float) 24000L); // de cheio a zero em 24000 ticks
        int gaugeW = aw - 24;
        int gaugeFill = (int) (gaugeW * leftFrac);
        pill(gfx, ax + 12, ay + 6, gaugeW, gaugeH, 0x44FFFFFF); // trilho da fita
        // The white body is drawn only when it is wider than it is tall, so a nearly spent gauge
        // shows just the track instead of a pill thinner than its rounded ends.
        if (gaugeFill > gaugeH) pill(gfx, ax + 12, ay + 6, gaugeFill, gaugeH, 0xFFFFFFFF); // corpo da fita

        // === CABECA: rosto + nome + idade do post ===
        int headerY = ay + 16;
        String facePic = null;
        for (ContactView ct : ui.snapshot().contacts()) {
            if (sp.ownerId().equals(ct.contactId())) { facePic = ct.photo(); break; }
        }
        if (selfPost) facePic = ui.snapshot().profilePhoto(); // o proprio post usa a foto atual do perfil
        paintFaceOn(ui, sp.ownerName(), facePic, sp.ownerId(), ax + 12, headerY, 28, sheetTint);
        String displayName = selfPost ? "My status" : nameOfPostAuthor(ui, sp);
        draw(gfx, Fonts.bold(), fit(ui.font(), displayName, aw - 90), ax + 48, headerY + 4, 0xFFFFFFFF);
        draw(ui, agoLabel(sp.gameTime()), ax + 48, headerY + 17, 0xBBFFFFFF);
        // X de fechar no canto
        disc(gfx, ax + aw - 22, headerY + 14, 13, 0x33FFFFFF);
        crossGlyph(gfx, ax + aw - 26, headerY + 10, 0xFFFFFFFF);

        // rodape: o dono ve curtidas/views, os outros veem o campo de resposta + coracao
        int bottomBarH = selfPost ? 30 : 44;
        int bodyY = headerY + 36;
        int bodyEnd = ay + ah - bottomBarH - 4;
        if (withPic) {
            // foto quadrada centralizada entre a cabeca e o rodape
            int shotSide = Math.min(aw - 16, bodyEnd - bodyY);
            int shotX = ax + (aw - shotSide) / 2;
            int shotY = bodyY + (bodyEnd - bodyY - shotSide) / 2;
            blitSquare(ui, saltedKey(sp.ownerId(), 23455062631469872L), sp.photo(), shotX, shotY, shotSide, PANE);
            // legenda da foto: faixa escura rente ao pe do palco, ate 3 linhas
            String note = sp.caption() == null ? "" : sp.caption();
            if (!note.isBlank()) {
                final int noteW = aw - 16;
                java.util.List<String> rows = foldText(ui, note, noteW - 12);
                if (rows.size() > 3) rows = rows.subList(0, 3);
                int stepY = 10;
                int fieldH = rows.size() * stepY + 8;
                // The caption strip sits over the lower edge of the photo area, just above
                // bodyEnd, and holds at most 3 rows of 10 plus 8 of padding.
                int fieldY = bodyEnd - fieldH - 2; // repousa rente a borda inferior, dentro do palco
                gfx.fill(ax + 8, fieldY, ax + 8 + noteW, fieldY + fieldH, 0x99000000); // preto translucido
                for (int i = 0; i < rows.size(); i++) {
                    int inkW = ui.font().width(rows.get(i)); // cada linha centralizada
                    draw(ui, rows.get(i), ax + (aw - inkW) / 2, fieldY + 4 + i * stepY, 0xFFFFFFFF);
                }
            }
        } else if (wordsOnly) {
            // Text is later drawn at 1.4x scale, so it is wrapped at the unscaled width that fills
            // aw - 40 once scaled. For example, aw 180 wraps at 100.
            java.util.List<String> rows = foldText(ui, text, (int) ((aw - 40) / 1.4f)); // quebra na largura ja escalada
            if (rows.size() > 6) rows = rows.subList(0, 6);
            int stepY = 15;
            int blockH = rows.size() * stepY;
            // At most 6 rows of 15 give a block of up to 90, which is centred in the space between
            // the header and the footer.
            int firstY = bodyY + (bodyEnd - bodyY - blockH) / 2; // o bloco sempre centraliza
            for (int i = 0; i < rows.size(); i++) {
                textoEscaladoNoCentro(gfx, Fonts.bold(), rows.get(i), ax + aw / 2, firstY + i * stepY, 1.4f, 0xFFFFFFFF);
            }
        } else {
            // post sem foto nem texto
            String fallbackMsg = "Empty status";
            int fallbackW = ui.font().width(fallbackMsg);
            draw(ui, fallbackMsg, ax + (aw - fallbackW) / 2, bodyY + (bodyEnd - bodyY) / 2, INK_SOFT);
        }

        // === RODAPE ===
        int stripY = ay + ah - bottomBarH;
        if (selfPost) {
            int hearts = sp.likeCount();
            int eyes = sp.viewCount();
            pill(gfx, ax + 12, stripY, aw - 24, bottomBarH - 6, blend(sheetTint, 0x000000, 0x66)); // capsula na cor do palco
            // Examples: 0 likes and 0 views gives "No views yet", 0 likes and 3 views gives "3
            // views", and 1 like with 1 view gives "1 like · 1 view".
            String tagText = hearts == 0 && eyes == 0 ? "No views yet" : hearts == 0
                ? eyes + (eyes == 1 ? " view" : " views")
                : hearts + (hearts == 1 ? " like · " : " likes · ") + eyes + (eyes == 1 ? " view" : " views");
            heartGlyph(gfx, ax + 22, stripY + 7, DANGER, hearts > 0);

            draw(gfx, Fonts.bold(), tagText, ax + 38, stripY + 9, 0xFFFFFFFF);
            if (hearts > 0) backGlyph(gfx, ax + aw - 26, stripY + 12, 0xFFFFFFFF);
            // lista de quem curtiu, aberta ao tocar na faixa
            if (reelFansOpen && hearts > 0) {
                // The list height grows 15 per liker and is capped at 90. For example, 2 likes
                // gives 40, and 6 or more likes hit the 90 cap.
                int fanH = Math.min(90, 15 * hearts + 10);
                int fanY = stripY - fanH - 4; // a lista brota acima da faixa, dentro do palco
                roundedPanel(gfx, ax + 12, fanY, aw - 24, fanH, 12, 0xCC05070C, 0);
                int fanRow = fanY + 6;
                int drawn = 0;
                for (java.util.UUID fanId : sp.likerList()) {
                    // At most 5 names are drawn; the rest are summarised on the "+N more" line.
                    if (drawn >= 5) break;
                    final String fanName = likerName(ui, fanId);
                    heartGlyph(gfx, ax + 22, fanRow + 2, DANGER, true);
                    draw(ui, fit(ui.font(), fanName, aw - 60), ax + 38, fanRow + 3, 0xFFFFFFFF);
                    fanRow += 15;
                    drawn++;
                }
                // The remainder is counted from likeCount, not from the list, so it reflects the
                // reported total.
                if (hearts > drawn) draw(ui, "+" + (hearts - drawn) + " more", ax + 22, fanRow + 3, 0xAAFFFFFF);
            }
        } else {
            // campo de resposta ate o coracao, depois o botao de enviar
            boolean faved = sp.likedBy(ui.ownerId());
            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            int goX = ax + aw - 24;
            int goY = stripY + 18;
            int noteX = ax + 12;
            int noteY = stripY + 2;
            int noteH = bottomBarH - 12;
            // The reply capsule ends 16 left of the heart's centre, so it never runs under the
            // heart disc.
            int noteW = (loveX - 16) - noteX;
            int capPill = blend(sheetTint, 0x000000, 0x99);
            pill(gfx, noteX, noteY, noteW, noteH, capPill);
            needReelReply(ui, noteX + 14, noteY + 11, noteW - 28, 12);
            // This runs every frame, so the field always matches the capsule even when the tone
            // changes between posts.
            if (reelReplyField != null) reelReplyField.coverArgb = capPill; // o campo se pinta na cor da capsula
            ghostText(ui, reelReplyField, "Reply…", noteX + 24, noteY + 11, 0x99FFFFFF);
            disc(gfx, loveX, loveY, 15, 0x33FFFFFF);
            heartGlyph(gfx, loveX - 5, loveY - 4, faved ? DANGER : 0xFFFFFFFF, faved);
            // enviar so acende com texto no campo
            boolean armed = reelReplyField != null && !reelReplyField.getValue().isBlank();
            disc(gfx, goX, goY, 15, armed ? HUE : 0x33FFFFFF);
            sendGlyph(gfx, goX - 3, goY - 4, armed ? ON_HUE : 0x88FFFFFF);
        }
    }

    private boolean tapReel(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        StatusPost sp = postOf(ui, reelAuthorId);
        if (sp == null) { // o post sumiu com o reel aberto: volta ao mural
            scene = Scene.FEED;
            reelAuthorId = null;
            return true;
        }
        boolean selfPost = sp.ownerId().equals(ui.ownerId());
        int headerY = ay + 16;

        // X fecha
        if (inside(hx, hy, ax + aw - 36, headerY, 28, 28)) {
            shutReel(ui);
            return true;
        }

        if (selfPost) {
            // tocar na faixa de views abre/fecha a lista de quem curtiu
            int stripY = ay + ah - 30;
            // The 30 here must match the owner's bottomBarH in paintReel. The fans list toggles
            // only when there is at least one like.
            if (hy >= stripY && hy <= ay + ah && sp.likeCount() > 0) {
                reelFansOpen = !reelFansOpen;
                return true;
            }
        }

        if (!selfPost) {
            // This footer geometry mirrors the visitor branch of paintReel; if either side
            // changes, the hit targets drift away from the drawn buttons.
            int bottomBarH = 44;
            int stripY = ay + ah - bottomBarH;
            int loveX = ax + aw - 62;
            int loveY = stripY + 18;
            // The hit radius of 17 is slightly larger than the drawn disc radius of 15, which
            // makes the buttons easier to hit.
            if (Math.hypot(hx - loveX, hy - loveY) <= 17) {
                DeviceClient.toggleChatStatusLike(ui.ownerId(), sp.ownerId());
                return true;
            }
            int goX = ax + aw - 24;
            int goY = stripY + 18;
            if (Math.hypot(hx - goX, hy - goY) <= 17) {
                // A tap on send with an empty draft is still consumed, so it neither sends nor
                // falls through to navigation.
                if (reelReplyField != null && !reelReplyField.getValue().isBlank()) {
                    DeviceClient.replyChatStatus(ui.ownerId(), sp.ownerId(), reelReplyField.getValue());
                    ui.screen().toast("Replied");
                    reelReplyField.setValue("");
                }
                return true;
            }
            // Any other tap in the visitor footer is swallowed so it cannot close the reel or
            // change posts.
            if (hy >= stripY) return true; // toque no rodape nao navega
        }

        // bordas (1/3 de cada lado) navegam entre os posts; o meio fecha
        java.util.List<StatusPost> reel = selfPost ? java.util.List.of(sp) : guestPosts(ui);
        if (reel.size() > 1) {
            int pos = -1;
            // If the current author is not in the list, pos stays -1 and only a centre tap has any
            // effect.
            for (int i = 0; i < reel.size(); i++) if (reel.get(i).ownerId().equals(reelAuthorId)) { pos = i; break; }
            if (pos >= 0) {
                if (hx < ax + aw / 3.0 && pos > 0) {
                    java.util.UUID backId = reel.get(pos - 1).ownerId();
                    reelAuthorId = backId;
                    // The draft is cleared before switching so a reply cannot be sent to the wrong
                    // author; the new post is then marked as viewed.
                    if (reelReplyField != null) reelReplyField.setValue(""); // rascunho nao passa para outro autor
                    DeviceClient.markChatStatusViewed(ui.ownerId(), backId);
                    return true;
                }
                if (hx > ax + aw * 2.0 / 3.0 && pos < reel.size() - 1) {
                    java.util.UUID fwdId = reel.get(pos + 1).ownerId();
                    reelAuthorId = fwdId;
                    if (reelReplyField != null) reelReplyField.setValue(""); // idem
                    DeviceClient.markChatStatusViewed(ui.ownerId(), fwdId);
                    return true;
                }
            }
        }
        // meio do palco fecha
        if (hx >= ax + aw / 3.0 && hx <= ax + aw * 2.0 / 3.0) {
            shutReel(ui);
            return true;
        }
        // Edge taps at the first or last post are consumed without changing anything.
        return true;
    }

    // fecha o reel e descarta o rascunho de resposta
    private void shutReel(AppContext ui) {
        scene = Scene.FEED;
        reelAuthorId = null;
        reelFansOpen = false;
        if (reelReplyField != null) {
            dropField(ui, reelReplyField);
            reelReplyField = null;
        }
    }

    // nome para a lista de quem curtiu: contato salvo > nome de conversa privada > membro de grupo > nome no status
    private static String likerName(AppContext ui, java.util.UUID fanId) {
        // Lookup order: saved contact, then a private thread name (skipping spy numbers and blank
        // names), then a group member name, then the status owner name, and finally "Someone".
        for (ContactView ct : ui.snapshot().contacts()) if (fanId.equals(ct.contactId())) return labelOf(ct);
        for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
            if (fanId.equals(talk.otherId()) && !isSpyNumber(talk.otherNumber()) && talk.otherName() != null && !talk.otherName().isBlank()) return talk.otherName();
        }
        for (GroupView pack : ui.snapshot().caixaDeMensagens().groups()) {
            String known = pack.memberName(fanId);
            // A blank name means this group does not know the liker, so the search moves on to the
            // next group.
            if (!known.isBlank()) return known;
        }
        for (StatusPost sp : ui.snapshot().caixaDeMensagens().statuses()) if (fanId.equals(sp.ownerId())) return sp.ownerName();
        return "Someone";
    }

    // o nome salvo no contato ganha do nome do autor
    private static String nameOfPostAuthor(AppContext ui, StatusPost sp) {
        for (ContactView ct : ui.snapshot().contacts()) {
            if (sp.ownerId().equals(ct.contactId()) && ct.customName() != null && !ct.customName().isBlank()) return ct.customName();
        }
        return sp.ownerName();
    }

    private static int toneOfPost(StatusPost sp) {
        // cor escolhida manda; sem escolha, o tom sai do autor e do texto
        if (sp.bgColorIndex() >= 0) return FEED_TONES[Math.floorMod(sp.bgColorIndex(), FEED_TONES.length)];
        // The same author and text always produce the same tone, so an uncoloured post keeps its
        // colour across frames.
        long hashBits = sp.ownerId().getMostSignificantBits() ^ sp.ownerId().getLeastSignificantBits() ^ (sp.text() == null ? 0 : sp.text().hashCode());
        // The 64-bit mix is folded into 32 bits so that both halves affect the chosen tone.
        int pos = Math.floorMod((int) (hashBits ^ (hashBits >>> 32)), FEED_TONES.length);
        return FEED_TONES[pos];
    }

    // abre o dialogo de confirmacao; ao cancelar volta para backScene
    private void askFirst(Peril action, String message, Scene backScene) {
        // The action, its text and the scene to return to are all saved before switching to ASK,
        // because tapAsk and runPeril read them later.
        periling = action;
        perilText = message;
        perilBackScene = backScene;
        scene = Scene.ASK;
    }

    // === Conjuntos de cenas ===
    private static final EnumSet<Scene> CREW_SCENES = EnumSet.of(
        Scene.CREW, Scene.CREW_INFO, Scene.CREW_INVITE, Scene.CREW_RENAME, Scene.CREW_MEMBER,
        Scene.MSG_MENU, Scene.MSG_TWEAK, Scene.CLIP, Scene.RELAY, Scene.ASK);
    // cenas que podem ficar pintadas por baixo de um dialogo
    private static final EnumSet<Scene> UNDERLAYS = EnumSet.of(
        Scene.SOLO, Scene.CREW, Scene.CREW_INFO, Scene.FEED);

    // dimensoes das modais
    private static final int CLIP_HEAD_H = 36;
    private static final int CLIP_ROW_H = 30;
    private static final int CLIP_PANEL_H = 134;

    private static final int CARD_AV_D = 72;
    private static final int CARD_BTN_H = 34;
    private static final int CARD_BTN_STEP = 42;

    private static final int CREW_HEAD_H = 50;

    private static final int PREF_ROW_H = 34;
    private static final int PREF_SECTION_H = 22;

    /**
     * 1728 * 1000 = 1,728,000 ticks; at TICKS_PER_SEC of 20 that is 86,400 seconds.
     */
    private static final long DAY_TICKS = 1728L * 1000L;
    private static final long TICKS_PER_SEC = 20L;

    // pinta a cena de fundo de um dialogo; cenas fora de UNDERLAYS caem na caixa de entrada
    private void paintUnderlay(AppContext ui, Scene behind, int ax, int ay, int aw, int ah, int hx, int hy) {
        // Scenes that cannot act as a backdrop fall back to the inbox painter, so the map lookup
        // always hits a registered brush.
        brushes.get(UNDERLAYS.contains(behind) ? behind : Scene.INBOX).paint(ui, ax, ay, aw, ah, hx, hy);
    }

    private void paintAsk(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        GuiGraphics gfx = ui.graphics();
        paintUnderlay(ui, perilBackScene, ax, ay, aw, ah, hx, hy);
        overlayVeil(gfx, 0xCC05070C);
        int cardH = 116;
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        disc(gfx, cardX + cardW / 2, cardY + 22, 14, withAlpha(DANGER, 45));
        crossGlyph(gfx, cardX + cardW / 2 - 4, cardY + 18, DANGER);
        textoEscaladoNoCentro(gfx, Fonts.bold(), "Are you sure?", cardX + cardW / 2, cardY + 40, 1.2f, INK);
        String warn = perilText == null ? "" : perilText;
        List<String> rows = foldText(ui, warn, cardW - 32);
        if (rows.size() > 3) rows = rows.subList(0, 3);
        for (int i = 0; i < rows.size(); i++) {
            drawCentered(ui, rows.get(i), cardX, cardY + 54 + i * 11, cardW, INK_SOFT);
        }
        int actH = 30;
        int actY = cardY + cardH - actH - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        pill(gfx, noX, actY, actW, actH, PANE_HI);
        drawCentered(gfx, Fonts.bold(), "Cancel", noX, actY + 11, actW, INK);
        pill(gfx, yesX, actY, actW, actH, DANGER);
        drawCentered(gfx, Fonts.bold(), "Confirm", yesX, actY + 11, actW, 0xFFFFFFFF);
        gfx.pose().popPose();
    }

    // so "Confirm" executa; qualquer outro toque cancela
    private boolean tapAsk(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        // This card and button geometry must stay identical to paintAsk, or the taps will not line
        // up with what is drawn.
        int cardH = 116;
        int cardW = Math.min(aw - 28, 250);
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        // A tap outside the card cancels, just like Cancel, and clears the pending action.
        if (!inside(hx, hy, cardX, cardY, cardW, cardH)) {
            scene = perilBackScene;
            periling = null;
            return true;
        }
        int actH = 30;
        int actY = cardY + cardH - actH - 12;
        int actW = (cardW - 36) / 2;
        int noX = cardX + 14;
        int yesX = cardX + cardW - actW - 14;
        if (inside(hx, hy, noX, actY, actW, actH)) {
            scene = perilBackScene;
            periling = null;
            return true;
        }
        if (inside(hx, hy, yesX, actY, actW, actH)) {
            runPeril(ui);
            return true;
        }
        // A tap inside the card that misses both buttons also cancels.
        scene = perilBackScene;
        periling = null;
        return true;
    }

    private void runPeril(AppContext ui) {
        // With no pending action there is nothing to run, so this just returns to the saved scene.
        if (periling == null) {
            scene = perilBackScene;
            return;
        }
        switch (periling) {
            case DROP_MSG:
                // The spy check comes first: a spy-number private message goes through the op
                // delete path, which takes no number.
                if (!pickedMsgInCrew && isSpyNumber(pickedMsgNumber)) {
                    DeviceClient.opDeleteChatPrivateMessage(ui.ownerId(), pickedMsgId);
                } else if (pickedMsgInCrew && pickedMsgCrewId != null) {
                    DeviceClient.deleteChatGroupMessage(ui.ownerId(), pickedMsgCrewId.toString(), pickedMsgId);
                } else if (!pickedMsgInCrew && pickedMsgNumber != null) {
                    DeviceClient.deleteChatPrivateMessage(ui.ownerId(), pickedMsgNumber, pickedMsgId);
                }
                ui.screen().toast("Message deleted");
                pickedMsgId = null;
                // After deleting, this returns to whichever conversation was open, the group if
                // one was set and otherwise the private chat.
                scene = openCrewId != null ? Scene.CREW : Scene.SOLO;
                break;
            case DROP_POST:
                DeviceClient.sendAction(ui.ownerId(), "chat.status.clear", "");
                ui.screen().toast("Status removed");
                scene = Scene.FEED;
                break;
            case KICK:
                if (openCrewId != null && pickedMemberId != null) {
                    DeviceClient.sendAction(ui.ownerId(), "chat.group.remove",
                        openCrewId.toString() + "|" + pickedMemberId.toString());
                    ui.screen().toast("Removed from group");
                }
                pickedMemberId = null;
                scene = Scene.CREW_INFO;
                break;
            case QUIT_CREW:
                if (openCrewId != null) {
                    GroupView crew = crewOf(ui, openCrewId);
                    // quando o dono sai, o grupo e apagado
                    boolean wasOwner = crew != null && crew.ownerId().equals(ui.ownerId());
                    DeviceClient.leaveChatGroup(ui.ownerId(), openCrewId.toString());
                    ui.screen().toast(wasOwner ? "Group deleted" : "You left the group");
                    // The group id is cleared because the group is no longer ours to open.
                    openCrewId = null;
                }
                scene = Scene.INBOX;
                break;
            default:
                break;
        }
        // The pending action is cleared after every case, so a second Confirm cannot repeat it.
        periling = null;
    }

    // menu de anexos sobre a conversa aberta
    private void paintClip(AppContext ui, int ax, int ay, int aw, int ah, int hx, int hy) {
        // The open conversation is painted underneath as the backdrop: the group when a group id
        // is set, otherwise the private chat.
        if (openCrewId != null) {
            paintCrew(ui, ax, ay, aw, ah, hx, hy);
        } else {
            paintDm(ui, ax, ay, aw, ah, hx, hy);
        }
        GuiGraphics gfx = ui.graphics();
        overlayVeil(gfx, 0xAA05070C);
        int cardW = Math.min(aw - 28, 240);
        int cardH = CLIP_PANEL_H;
        int cardX = ax + (aw - cardW) / 2;
        int cardY = ay + (ah - cardH) / 2;
        overlayRise(gfx, cardX + cardW / 2, cardY + cardH / 2);
        roundedPanel(gfx, cardX, cardY, cardW, cardH, 14, PANE, 0);
        overlayGrip(gfx, cardX, cardY, cardW);
        drawScaled(gfx, Fonts.bold(), "Attach", cardX + 16, cardY + 16, 1.2f, INK);
        // The rows start below the 36-high header. Three rows of 30 end at 126, inside the
        // 134-high panel.
        int actY = cardY + CLIP_HEAD_H;
        int mid = CLIP_ROW_H / 2;
        disc(gfx, cardX + 30, actY + mid, 12, withAlpha(HUE, 45));
        shutterGlyph(gfx, cardX + 24, actY + mid - 5, HUE);
        draw(gfx, Fonts.bold(), "Photo from Gallery", cardX + 52, actY + mid - 4, INK);
        disc(gfx, cardX + 30, actY + CLIP_ROW_H + mid, 12, withAlpha(HUE, 45));
        pinGlyph(gfx, cardX + 27, actY + CLIP_ROW_H + mid - 5, HUE);
        draw(gfx, Fonts.bold(), "My location", cardX + 52, actY + CLIP_ROW_H + mid - 4, INK);
        draw(gfx, Fonts.bold(), "Cancel", cardX + 52, actY + 2 * CLIP_ROW_H + mid - 4, INK_SOFT);
        gfx.pose().popPose();
    }
}
