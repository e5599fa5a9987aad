package com.lanvotro.gui.apps;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.AgendaRegras;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.chat.ChatMessage;
import com.lanvotro.data.chat.ChatRegras;
import com.lanvotro.data.chat.ThreadView;
import com.lanvotro.gui.AppContext;
import com.lanvotro.gui.Avatars;
import com.lanvotro.gui.DeviceTheme;
import com.lanvotro.gui.Fonts;
import com.lanvotro.gui.Motion;
import com.lanvotro.gui.widgets.TextField;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public final class MessagesApp extends AppScreen {

    private int SHELL = 0xFF0F1218, PANE = 0xFF1A1F2A, PANE_HI = 0xFF242A38;
    private int MINE_FILL = 0xFF26E682;  // tu burbuja
    private int THEIRS_FILL = 0xFF242A38; // su burbuja: gris frío azulado
    private int INK = 0xFFF5F7FB, INK_SOFT = 0xFFA3ACBC, INK_FAINT = 0xFF79839A;
    private int HUE = 0xFF26E682, ON_HUE = 0xFF0B1016, RAIL_OFF = 0xFF3A4252;

    private int curMx = -999, curMy = -999;

    private final Motion.Scroll talkRail = new Motion.Scroll();

    private int railTop = 0, railBottom = 0;
    private UUID lastTailId = null;

    private UUID lastHeadId = null;
    private int lastContentH = -1, lastCeiling = 0;
    private boolean talkFresh = true;


    private int historyAsked = 12;

    private UUID historyOwner = null;

    private boolean jumpToEnd = false;

    private int paintPhotoBubble(AppContext ui, int x, int y, int cw, ChatMessage m, boolean mine) {
        GuiGraphics g = ui.graphics();
        int fill = mine ? MINE_FILL : THEIRS_FILL;
        int sq = photoSide(cw);
        int bubbleH = photoBubbleHeight(m, cw);
        String cap = m.caption() == null ? "" : m.caption();
        boolean hasCap = !cap.isBlank();
        // A captioned bubble is at least as wide as the photo plus 4 px padding per side, and at
        // most ballMaxWidth; the caption adds 20 px of padding.
        int bubbleW = hasCap ? Math.max(sq + 8, Math.min(ballMaxWidth(cw), ui.font().width(cap) + 20)) : sq + 8;
        int bx = mine ? x + cw - bubbleW - 12 : x + 12;
        int by = y + 2;
        bubbleShell(g, bx, by, bubbleW, bubbleH, fill, mine);
        int sx = bx + 4, sy = by + 4;
        blitSquare(ui, m.id(), m.body(), sx, sy, sq, PANE);
        // Paints the bubble fill over the photo's square corners so the image looks rounded inside
        // the bubble.
        roundOff(g, sx, sy, sq, sq, 8, fill);
        int capFg = mine ? ON_HUE : INK;
        if (hasCap) {
            draw(ui, fit(ui.font(), cap, bubbleW - 16), bx + 8, by + sq + 9, capFg);
        }
        String hora = clockLabel(m.gameTime());
        int hw = (int) (ui.font().width(hora) * 0.85F);
        int hFg = mine ? withAlpha(ON_HUE, 170) : INK_FAINT;
        // On own messages the timestamp shifts 11 px left to make room for the read ticks.
        int clockR = bx + bubbleW - 8 - (mine ? 11 : 0);
        drawScaled(g, ui.font(), hora, clockR - hw, by + bubbleH - 12, 0.85F, hFg);
        if (mine) {
            ticksGlyph(g, bx + bubbleW - 17, by + bubbleH - 12, readTint(m, m.isReadByAnyone(), hFg));
        }
        // Returns the y for the next bubble: bubble height, a 7 px gap, plus the height of any
        // reaction row.
        return y + bubbleH + 7 + paintReactions(ui, bx, by + bubbleH, bubbleW, m);
    }

    private static void roundOff(GuiGraphics g, int x, int y, int w, int h, int r, int fill) {
        for (int i = 0; i < r; i++) {
            // Circle inset for row i of an r-radius corner: t is the horizontal half-chord, so r -
            // t pixels are painted over. For r = 8 the top row gets 8 - round(sqrt(64 - 49)) = 8 -
            // 4 = 4 pixels cut.
            double t = Math.sqrt((double) r * r - (double) (r - 1 - i) * (r - 1 - i));
            int cut = (int) Math.round(r - t);
            // Rows where the arc reaches the edge need no masking.
            if (cut <= 0) {
                continue;
            }
            g.fill(x, y + i, x + cut, y + i + 1, fill);
            g.fill(x + w - cut, y + i, x + w, y + i + 1, fill);
            g.fill(x, y + h - 1 - i, x + cut, y + h - i, fill);
            g.fill(x + w - cut, y + h - 1 - i, x + w, y + h - i, fill);
        }
    }

    /**
     * Keeps the scroll limit at content height minus viewport height, floored at 0, so content
     * shorter than the view cannot scroll; the view bounds are stored for later hit tests against
     * the rail.
     */
    private void closeRail(Motion.Scroll rail, int viewTop, int viewBottom, int contentH) {
        rail.setMax(Math.max(0, contentH - (viewBottom - viewTop)));
        railTop = viewTop;
        railBottom = viewBottom;
    }

    /**
     * Call once per frame after layout. Rules: a pending thread open snaps straight to the bottom;
     * a new last message follows only if the user was within 4 px of the previous bottom; older
     * messages loaded at the head shift the offset by the height they added, so the visible
     * bubbles stay put.
     */
    private void keepAtEnd(int viewTop, int viewBottom, int contentH, List<ChatMessage> msgs) {
        int ceiling = Math.max(0, contentH - (viewBottom - viewTop));
        UUID tail = ChatRegras.ultimoId(msgs);
        UUID head = ChatRegras.primeiroId(msgs);
        if (jumpToEnd) {
            // Abrir un hilo: al final YA, sin recorrido.
            jumpRail(talkRail, ceiling); jumpToEnd = false;
        } else if (!talkFresh) {
            // A changed tail id means a message was appended; an unchanged tail with a changed
            // head means history was prepended. On the first frame after a reset both look new,
            // which is why talkFresh skips this branch.
            boolean newTail = !Objects.equals(tail, lastTailId);
            // Compares against the previous frame's ceiling, not the current one, because the
            // current one already includes the new message's height.
            if (newTail && talkRail.target() >= lastCeiling - 4) {
                talkRail.scrollTo(ceiling);   // llegó algo nuevo y ya estabas abajo → sigue el mensaje
            } else if (!newTail && !Objects.equals(head, lastHeadId) && lastContentH >= 0) {
                // Llegaron mensajes más viejos (historial): el ancla sube lo
                // mismo que creció el contenido, así lo visto NO salta.
                jumpRail(talkRail, Math.round(talkRail.target()) + (contentH - lastContentH));
            }
        }
        // Snapshot for the next frame's comparisons; must run even when jumpToEnd consumed the
        // frame, or the next frame would see a spurious new tail.
        lastTailId = tail; lastHeadId = head; lastContentH = contentH; lastCeiling = ceiling;
        talkFresh = false;
    }

    /**
     * Leaves the tracker in the same state as a new screen, so the next keepAtEnd only records ids
     * and does not scroll; also shrinks any enlarged history window.
     */
    private void resetTalkTrack() {
        talkFresh = true; lastTailId = null; lastHeadId = null; lastContentH = -1; lastCeiling = 0;
        forgetHistoryWindow();
    }

    /**
     * Asks the server for a larger history window. It does nothing on the first frame, once the
     * window is already 48, or while fewer messages are loaded than were asked for, meaning the
     * previous request has not arrived or the thread has no more. Reaching the top jumps straight
     * to 48; otherwise the window grows by 12 only while the scroll target is at 0.
     */
    private void wantHistory(AppContext ui, String otherId, List<ChatMessage> msgs, boolean nearTop) {
        final int BATCH = 12, MAX = 48;
        if (talkFresh || historyAsked >= MAX || msgs.size() < historyAsked) {
            return;
        }
        if (!nearTop && talkRail.target() > 0.0F) {
            return;
        }
        historyAsked = nearTop ? MAX : Math.min(MAX, historyAsked + BATCH);
        // Remembered so forgetHistoryWindow can undo the request for the same owner even after the
        // context changes.
        historyOwner = ui.ownerId();
        DeviceClient.requestChatHistory(ui.ownerId(), otherId, historyAsked);
    }

    /**
     * A request with an empty peer and size 0 is sent only when the window was enlarged past the
     * default 12; the local size returns to 12 in every case.
     */
    private void forgetHistoryWindow() {
        if (historyAsked > 12 && historyOwner != null) {
            DeviceClient.requestChatHistory(historyOwner, "", 0);
        }
        historyAsked = 12;
    }

    private void paintFace(AppContext ui, String who, String faceId, UUID uuid, int x, int y, int side) {
        Avatars.draw(ui, uuid, who, faceId, x, y, side, SHELL);
    }

    private static void paintFaceOn(AppContext ui, String who, String faceId, UUID uuid, int x, int y, int side, int shell) {
        Avatars.draw(ui, uuid, who, faceId, x, y, side, shell);
    }

    private static void box(GuiGraphics g, int x, int y, int w, int h, int position) {
        g.fill(x, y, x + w, y + h, position);
    }

    private static void dot(GuiGraphics g, int x, int y, int position) {
        g.fill(x, y, x + 1, y + 1, position);
    }

    private static void stamp(GuiGraphics g, String[] p, int x, int y, int position) {
        for (int yy = 0; yy < p.length; yy++) {
            String row = p[yy];
            for (int xx = 0; xx < row.length(); xx++) {
                if (row.charAt(xx) == '#') {
                    dot(g, x + xx, y + yy, position);
                }
            }
        }
    }

    private boolean underCursor(int x, int y, int w, int h) {
        return inside(curMx, curMy, x, y, w, h);
    }

    private void glyphBtn(GuiGraphics g, int cx, int cy, boolean armed) {
        glyphBtn(g, cx, cy, armed, -999, -999);
    }

    private void glyphBtn(GuiGraphics g, int cx, int cy, boolean armed, int mx, int my) {
        // Hit radius is 13 px around a 12 px disc. The default -999 coordinates keep the
        // no-pointer overload from ever reading as hovered.
        boolean hit = Math.hypot(mx - cx, my - cy) <= 13;
        // The key mixes position into a per-button id so each glyph button animates its hover
        // separately.
        float t = heat(0x2A0000 + cx * 701 + cy, hit);
        int base = armed ? HUE : INK;
        int rest = armed ? 48 : 20, top = armed ? 78 : 38;
        disc(g, cx, cy, 12, withAlpha(base, Math.round(rest + (top - rest) * t)));
    }

    private static void bubbleShell(GuiGraphics g, int x, int y, int w, int h, int fill, boolean mine) {
        // Radius capped at 14 and at half the shorter side so opposite corners never overlap.
        int r = Math.min(14, Math.min(w, h) / 2);
        roundedPanel(g, x, y, w, h, r, fill, 0);
        int flat = Math.min(r, Math.min(w, h) / 2);
        if (mine) {
            // Redraws the bottom corner on the sender's side with a small radius, giving the
            // bubble its squared tail corner.
            roundedPanel(g, x + w - flat, y + h - flat, flat, flat, 4, fill, 0);
        } else {
            roundedPanel(g, x, y + h - flat, flat, flat, 4, fill, 0);
        }
    }

    private static int voidBtnW(String text, int cw) {
        return Math.min(cw - 80, Fonts.bold().width(text) + 44);
    }

    private static boolean onVoidBtn(double mx, double my, int x, int y, int cw, String text) {
        int w = voidBtnW(text, cw);
        // Must match the button rectangle painted in paintVoid (y + 88, height 30, centred width)
        // or clicks miss the drawn pill.
        return inside(mx, my, x + (cw - w) / 2, y + 88, w, 30);
    }

    private void paintVoid(AppContext ui, int x, int y, int cw, String line1, String line2, int glyph) {
        paintVoid(ui, x, y, cw, line1, line2, glyph, null);
    }

    private void paintVoid(AppContext ui, int x, int y, int cw, String line1, String line2, int glyph, String btn) {
        GuiGraphics g = ui.graphics();
        int cx = x + cw / 2;
        int tile = ui.theme().dark ? PANE : PANE_HI;
        disc(g, cx, y + 22, 22, tile);
        switch (glyph) {
            case 1 -> ringGlyph(g, cx - 8, y + 15, INK_SOFT, false, tile);
            case 2 -> handsetGlyph(g, cx - 7, y + 15, INK_SOFT);
            default -> talkGlyph(g, cx - 8, y + 15, INK_SOFT, false, tile);
        }
        textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), line1, cx, y + 54, 1.15F, INK);
        drawCentered(ui, fit(ui.font(), line2, cw - 32), x, y + 70, cw, INK_SOFT);
        if (btn != null) {
            int w = voidBtnW(btn, cw), bx = x + (cw - w) / 2;
            float t = heat(heatId(11, btn.hashCode()), underCursor(bx, y + 88, w, 30));
            // Hover lightens the accent by up to 40/255 toward white; below 0.01 the plain accent
            // is used to skip blending.
            pill(g, bx, y + 88, w, 30, t <= 0.01F ? HUE : blend(HUE, 0xFFFFFFFF, Math.round(t * 40)));
            drawCentered(g, Fonts.bold(), btn, bx, y + 88 + 11, w, ON_HUE);
        }
    }

    private static void backGlyph(GuiGraphics g, int cx, int cy, int position) {

        for (int i = 0; i < 5; i++) {
            g.fill(cx + 2 - i, cy - 5 + i, cx + 4 - i, cy - 3 + i, position);
            g.fill(cx + 2 - i, cy + 3 - i, cx + 4 - i, cy + 5 - i, position);
        }
        g.fill(cx - 3, cy - 1, cx - 1, cy + 1, position);
    }

    private static void dotsGlyph(GuiGraphics g, int cx, int cy, int position) {
        for (int i = -1; i <= 1; i++) {
            g.fill(cx - 1, cy + i * 4 - 1, cx + 1, cy + i * 4 + 1, position);
        }
    }

    private static void talkGlyph(GuiGraphics g, int x, int y, int position, boolean plus) {
        talkGlyph(g, x, y, position, plus, 0);
    }

    private static void talkGlyph(GuiGraphics g, int x, int y, int position, boolean plus, int slot) {
        roundedPanel(g, x, y, 16, 12, 4, position, 0);
        g.fill(x + 3, y + 11, x + 7, y + 15, position);
        if (!plus) {
            roundedPanel(g, x + 2, y + 2, 12, 8, 3, slot, 0);
            g.fill(x + 4, y + 10, x + 6, y + 13, slot);
        }
    }

    private static void ringGlyph(GuiGraphics g, int x, int y, int position, boolean badge) {
        ringGlyph(g, x, y, position, badge, 0);
    }

    private static void ringGlyph(GuiGraphics g, int x, int y, int position, boolean badge, int slot) {
        disc(g, x + 8, y + 7, 7, position);
        if (!badge) {
            disc(g, x + 8, y + 7, 4, slot);
        }
        disc(g, x + 8, y + 7, 2, position);
    }

    private static final String[] HANDSET_ART = {
            "..###.......",
            ".#####......",
            ".##.##......",
            ".#####......",
            "..#####.....",
            "....####....",
            ".....####...",
            "......#####.",
            "......##.###",
            "......######",
            ".......#####",
            "........###.",
    };

    private static void handsetGlyph(GuiGraphics g, int x, int y, int position) {
        stamp(g, HANDSET_ART, x, y, position);
    }

    private static void pinGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x + 1, y, 5, 2, position);
        box(g, x + 2, y + 2, 3, 3, position);
        box(g, x, y + 5, 7, 1, position);
        box(g, x + 3, y + 6, 1, 3, position);
    }

    private static void hushGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x + 1, y + 1, 5, 5, position);
        box(g, x, y + 6, 7, 1, position);
        box(g, x + 3, y + 7, 1, 1, position);
        for (int i = 0; i < 8; i++) {
            dot(g, x + i - 1, y + i, position);
        }
    }

    private static void clipGlyph(GuiGraphics g, int cx, int cy, int position) {
        box(g, cx - 1, cy - 5, 2, 8, position);
        box(g, cx - 4, cy - 3, 2, 6, position);
        box(g, cx - 4, cy + 3, 6, 2, position);
        box(g, cx + 1, cy - 5, 3, 2, position);
        box(g, cx + 3, cy - 4, 2, 5, position);
    }

    private static void ticksGlyph(GuiGraphics g, int x, int y, int position) {
        for (int k = 0; k < 2; k++) {
            int ox = x + k * 5;
            box(g, ox, y + 2, 1, 2, position);
            box(g, ox + 1, y + 3, 1, 2, position);
            box(g, ox + 2, y + 2, 1, 2, position);
            box(g, ox + 3, y, 1, 2, position);
        }
    }

    private void paintSwitch(GuiGraphics g, int x, int y, boolean on) {
        pill(g, x, y, 36, 20, on ? HUE : RAIL_OFF);
        int knob = on ? x + 18 : x + 2;
        disc(g, knob + 8, y + 10, 8, 0xFFFFFFFF);
    }

    private static void lensGlyph(GuiGraphics g, int x, int y, int position) {
        for (int i = 1; i < 5; i++) {
            dot(g, x + i, y, position);
            dot(g, x + i, y + 5, position);
            dot(g, x, y + i, position);
            dot(g, x + 5, y + i, position);
        }
        dot(g, x + 6, y + 6, position);
        dot(g, x + 7, y + 7, position);
    }

    private static void plusGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x, y + 4, 10, 2, position);
        box(g, x + 4, y, 2, 10, position);
    }

    private static void crossGlyph(GuiGraphics g, int x, int y, int position) {
        for (int i = 0; i < 8; i++) {
            dot(g, x + i, y + i, position);
            dot(g, x + 7 - i, y + i, position);
        }
    }

    private static void shutterGlyph(GuiGraphics g, int x, int y, int position) {
        box(g, x, y + 2, 12, 8, position);
        box(g, x + 4, y, 4, 2, position);
        box(g, x + 4, y + 4, 4, 4, 0x80000000);
        box(g, x + 5, y + 5, 2, 2, position);
    }

    private static String seenLabel(ThreadView talk) {
        if (talk == null || talk.messages().isEmpty()) {
            return "long ago";
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return "long ago";
        }
        List<ChatMessage> msgs = talk.messages();
        // Falls back to the last message when the other party never wrote, so there is always a
        // time to show.
        ChatMessage tailTheirs = msgs.get(msgs.size() - 1);

        for (int i = msgs.size() - 1; i >= 0; i--) {
            ChatMessage m = msgs.get(i);
            if (m.senderId() != null && m.senderId().equals(talk.otherId())) {
                tailTheirs = m;
                break;
            }
        }
        // Clamped at 0 so a message stamped after the current game time reads as new instead of a
        // negative age.
        String age = ChatRegras.idade(Math.max(0, level.getGameTime() - tailTheirs.gameTime()));
        return "now".equals(age) ? "just now" : (age + " ago");
    }

    private static void camcorderGlyph(GuiGraphics g, int x, int y, int position) {

        roundedPanel(g, x, y, 9, 8, 2, position, 0);
        box(g, x + 10, y + 1, 2, 6, position);
        box(g, x + 9, y + 2, 1, 4, position);
    }

    private static void sendGlyph(GuiGraphics g, int x, int y, int position) {
        for (int i = 0; i < 8; i++) {
            // Rows grow 1 to 4 px wide and then shrink back, forming a right-pointing triangle 8
            // rows tall.
            box(g, x, y + i, i < 4 ? i + 1 : 8 - i, 1, position);
        }
    }

    private static void disc(GuiGraphics g, int cx, int cy, int rr, int position) {
        if (rr <= 0) {
            return;
        }
        for (int y = -rr; y <= rr; y++) {
            // Clamped at 0 before the root; each row spans cx ± half inclusive, hence the + 1 on
            // the right edge.
            int half = (int) Math.round(Math.sqrt(Math.max(0, rr * rr - y * y)));
            g.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, position);
        }
    }

    private static final String[] HEART_ART = {
            ".##...##..",
            "####.####.",
            "#########.",
            "#########.",
            ".########.",
            "..######..",
            "...####...",
            "....##....",
            "....#.....",
    };

    /**
     * Rows are indexed first. Callers must check bounds before reaching outside the art.
     */
    private static boolean heartLit(int y, int x) {
        return HEART_ART[y].charAt(x) == '#';
    }

    private static void heartGlyph(GuiGraphics g, int x, int y, int position, boolean filled) {
        if (filled) {
            stamp(g, HEART_ART, x, y, position);
            return;
        }
        int h = HEART_ART.length, w = HEART_ART[0].length();
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                if (!heartLit(yy, xx)) {
                    continue;
                }
                // The short-circuit order matters: border tests come before the neighbour lookups
                // so those lookups never index outside the art.
                boolean edge = yy == 0 || yy == h - 1 || xx == 0 || xx == w - 1
                        || !heartLit(yy - 1, xx) || !heartLit(yy + 1, xx)
                        || !heartLit(yy, xx - 1) || !heartLit(yy, xx + 1);
                if (edge) {
                    dot(g, x + xx, y + yy, position);
                }
            }
        }
    }

    private static void checkGlyph(GuiGraphics g, int x, int y, int position) {

        for (int i = 0; i < 4; i++) {
            box(g, x + i, y + 3 + i, 2, 2, position);
        }

        for (int i = 0; i < 6; i++) {
            box(g, x + 3 + i, y + 6 - i, 2, 2, position);
        }
    }

    private static final class PillField extends TextField {
        int coverArgb = 0xFF242A38;

        boolean soNumero = false;

        @Override
        public void insertText(String s) {
            // In numeric mode non-digits are stripped before insertion, so pasted text is filtered
            // too.
            super.insertText(this.soNumero ? Numbers.soDigitos(s) : s);
        }
        PillField(Font font, int x, int y, int w, int h,
                  Component hint, DeviceTheme theme) {
            super(font, x, y, w, h, hint, theme);
            transparentBg = true;
            setHint(null);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            super.renderWidget(g, mx, my, pt);
            // Covers the base widget's bottom 1 px line with coverArgb so the field blends into
            // its pill.
            g.fill(getX(), getY() + getHeight() - 1,
                    getX() + getWidth(), getY() + getHeight(), coverArgb);
        }
    }

    private static int blend(int bg, int fg, int alpha) {
        // Alpha is clamped to 0..255. The result is always opaque and ignores both inputs' alpha.
        float t = Math.min(255, Math.max(0, alpha)) / 255f;
        int r = (int) (((fg >> 16) & 0xFF) * t + ((bg >> 16) & 0xFF) * (1f - t));
        int gc = (int) (((fg >> 8) & 0xFF) * t + ((bg >> 8) & 0xFF) * (1f - t));
        int b = (int) ((fg & 0xFF) * t + (bg & 0xFF) * (1f - t));
        return 0xFF000000 | (r << 16) | (gc << 8) | b;
    }

    private void ghostText(AppContext ui, PillField box, String text, int x, int y) {
        ghostText(ui, box, text, x, y, INK_FAINT);
    }

    private void ghostText(AppContext ui, PillField box, String text, int x, int y, int rgb) {
        if (box == null || box.getValue().isEmpty()) {
            draw(ui, text, x, y, rgb);
        }
    }

    private static void dropField(AppContext ui, TextField box) {
        // Removal failures are swallowed; closing a screen must not be aborted by a widget that is
        // already gone.
        try {
            ui.screen().removeAppWidget(box);
        } catch (Throwable ignored) {
        }
    }

    private static boolean digitsOnlyOrEmpty(String s) {
        return AgendaRegras.soDigitosAscii(s);
    }

}
