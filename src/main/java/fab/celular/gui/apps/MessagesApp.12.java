package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.data.AgendaRegras;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.ChatRegras;
import fab.celular.data.chat.ThreadView;
import fab.celular.gui.AppContext;
import fab.celular.gui.Avatars;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_638;

public final class MessagesApp extends AppScreen {
    private int SHELL = 0xFF0F1218;
    private int PANE = 0xFF1A1F2A;
    private int PANE_HI = 0xFF242A38;
    private int MINE_FILL = 0xFF26E682;   // your bubbles
    private int THEIRS_FILL = 0xFF242A38; // their bubbles

    private int INK = 0xFFF5F7FB;
    private int INK_SOFT = 0xFFA3ACBC;
    private int INK_FAINT = 0xFF79839A;
    /** Accent - lit chips, the switch track when on, action pills. */
    private int HUE = 0xFF26E682;
    /** Ink drawn over the accent and over your own bubbles. */
    private int ON_HUE = 0xFF0B1016;
    /** Switch track when off. */
    private int RAIL_OFF = 0xFF3A4252;

    private int curMx = -999, curMy = -999; // the pane's reported cursor - per-element hover reads
    /** One rail for the talk column. */
    private final Motion.Scroll talkRail = new Motion.Scroll();
    private int railTop = 0, railBottom = 0;
    /** Keeps the talk pinned to its newest line as replies land and the page deepens upward. */
    private UUID lastTailId = null, lastHeadId = null;
    /** Last measured content height and ceiling, for deltas between passes. */
    private int lastContentH = -1, lastCeiling = 0;
    private boolean talkFresh = true;
    /** How many lines of history were last asked of the server. */
    private int historyAsked = 12;
    /** Who the window was asked for, so it is released for the same owner. */
    private java.util.UUID historyOwner = null;
    /** Snap to the newest line on the next measured pass. */
    private boolean jumpToEnd = false;

    /** A photo message bubble; returns the y below it and its reactions. */
    private int paintPhotoBubble(AppContext ui, int ax, int ay, int aw, ChatMessage msg, boolean byMe) {
        class_332 gfx = ui.graphics();
        int ballTint = byMe ? MINE_FILL : THEIRS_FILL;
        int photoSize = photoSide(aw);
        int ballH = photoBubbleHeight(msg, aw);
        String note = msg.caption() == null ? "" : msg.caption();
        boolean withNote = !note.isBlank();
        int fillW = photoSize + 8;
        if (withNote) fillW = Math.max(fillW, Math.min(ballMaxWidth(aw), ui.font().method_1727(note) + 10 + 10));
        int ballX = byMe ? ax + aw - fillW - 12 : ax + 12;
        int ballY = ay + 2;
        bubbleShell(gfx, ballX, ballY, fillW, ballH, ballTint, byMe);
        int rollX = ballX + 4, rollY = ballY + 4;
        blitSquare(ui, msg.id(), msg.body(), rollX, rollY, photoSize, PANE);
        // Round the photo's square corners into the bubble tint
        roundOff(gfx, rollX, rollY, photoSize, photoSize, 8, ballTint);
        int overBall = byMe ? ON_HUE : INK;
        if (withNote) draw(ui, fit(ui.font(), note, fillW - 16), ballX + 8, ballY + photoSize + 9, overBall);
        String footNote = clockLabel(msg.gameTime());
        int stampW = (int) (ui.font().method_1727(footNote) * 0.85f);
        int stampTint = byMe ? withAlpha(ON_HUE, 170) : INK_FAINT;
        int stampRight = ballX + fillW - 8 - (byMe ? 11 : 0);
        drawScaled(gfx, ui.font(), footNote, stampRight - stampW, ballY + ballH - 12, 0.85f, stampTint);
        if (byMe) ticksGlyph(gfx, ballX + fillW - 17, ballY + ballH - 12,
                readTint(msg, msg.isReadByAnyone(), stampTint));
        int bottom = ay + ballH + 7;
        bottom += paintReactions(ui, ballX, ballY + ballH, fillW, msg);
        return bottom;
    }
    /** Notch the square's four sharp corners down to the sender's tint. */
    private static void roundOff(class_332 gfx, int ax, int ay, int aw, int ah, int rad, int bg) {
        for (int step = 0; step < rad; step++) {
            // Row step's inset is the gap between a radius-rad circle and its bounding square,
            // taken at the row's centre distance from the corner. For rad 8 the first row (step 0)
            // gives round(8 - sqrt(64 - 49)) = 4 pixels, and the last row (step 7) gives 0, so it
            // is skipped.
            int inset = (int) Math.round(rad - Math.sqrt((double) rad * rad
                    - (double) (rad - 1 - step) * (rad - 1 - step)));
            // Rows where the curve already meets the square's edge need no notch; drawing them
            // would paint a zero-width or negative span.
            if (inset <= 0) continue;
            gfx.method_25294(ax, ay + step, ax + inset, ay + step + 1, bg);
            gfx.method_25294(ax + aw - inset, ay + step, ax + aw, ay + step + 1, bg);
            gfx.method_25294(ax, ay + ah - 1 - step, ax + inset, ay + ah - step, bg);
            gfx.method_25294(ax + aw - inset, ay + ah - 1 - step, ax + aw, ay + ah - step, bg);
        }
    }

    /** Close the talk rail with the column's verdict - content deeper than the column
     *  scrolls, otherwise the rail is dead. */
    private void closeRail(Motion.Scroll rail, int lid, int floorY, int contentH) {
        // Content no taller than the column gives a max of 0, so the rail cannot move; otherwise
        // the max is the overflow. For example, 600 px of content in a 400 px column scrolls 200.
        rail.setMax(Math.max(0, contentH - (floorY - lid)));
        railTop = lid;
        railBottom = floorY;
    }

    /** Hold the talk view against its tail while new lines land, and against the content
     *  when older lines are prepended - only follows a thread already at its end, so a
     *  reader scrolled into the scroll-back is never dragged toward the new line. */
    private void keepAtEnd(int lid, int floorY, int contentH, List<ChatMessage> log) {
        // Same overflow formula as closeRail, so "at the end" here matches the rail's real
        // maximum.
        int ceiling = Math.max(0, contentH - (floorY - lid));
        UUID tail = ChatRegras.ultimoId(log), head = ChatRegras.primeiroId(log);
        // An explicit jump wins over both follow rules below and is consumed after one pass.
        if (jumpToEnd) {
            // Computed from this page's own ceiling.
            jumpRail(talkRail, ceiling);
            jumpToEnd = false;
        } else if (!talkFresh) {
            boolean tailMoved = !Objects.equals(tail, lastTailId);
            // The 4 px slack still counts a reader sitting a hair above the old end as at the end.
            // Anyone scrolled further up is left where they are.
            if (tailMoved && talkRail.target() >= lastCeiling - 4) {
                // New line under a page that was at its end - follow it down.
                talkRail.scrollTo(ceiling);
            } else if (!tailMoved && !Objects.equals(head, lastHeadId) && lastContentH >= 0) {
                // Scroll-back prepended: keep the same lines in view by the height delta.
                jumpRail(talkRail, Math.round(talkRail.target()) + (contentH - lastContentH));
            }
        }
        // These snapshots must be taken after the decisions above, because each pass compares
        // against the previous pass's values.
        lastTailId = tail;
        lastHeadId = head;
        lastContentH = contentH;
        lastCeiling = ceiling;
        talkFresh = false;
    }

    /** A thread you are re-entering starts pinned to its newest line - and the next pull
     *  window starts small, not at wherever a long scroll-back left the last one. */
    private void resetTalkTrack() {
        // Together with the null ids and -1 height, this makes the next keepAtEnd pass record
        // only, with no scroll adjustment.
        talkFresh = true;
        lastTailId = null;
        lastHeadId = null;
        lastContentH = -1;
        lastCeiling = 0;
        forgetHistoryWindow();
    }

    /** Pull the next scroll-back page once the top of the log is on screen and the
     *  log is still saturated (fewer than asked means the server already returned all it
     *  holds). A search asks for the whole depth instead. */
    private void wantHistory(AppContext ui, String convoKey, List<ChatMessage> log, boolean searching) {
        int cap = 48;
        // This waits until one measured pass has run, and stops at the 48 cap. If the log is
        // shorter than the window last asked for, the server has nothing older, so no new request
        // is sent.
        if (talkFresh || historyAsked >= cap || log.size() < historyAsked) return;
        // Outside a search, more history is only pulled while the rail sits at the very top.
        if (!searching && talkRail.target() > 0) return;
        // The window grows by 12 per page, giving 12, 24, 36 and 48. A search jumps straight to
        // the 48 cap.
        historyAsked = searching ? cap : Math.min(cap, historyAsked + 12);
        // The owner is remembered so forgetHistoryWindow releases the window for the same owner,
        // even if the context changes later.
        historyOwner = ui.ownerId();
        DeviceClient.requestChatHistory(ui.ownerId(), convoKey, historyAsked);
    }

    /** Shrink the demand back to the base window. A deeper window is released with an
     *  empty key and zero depth. */
    private void forgetHistoryWindow() {
        // Only a window deeper than the base 12 was ever asked for, so only that case sends the
        // release request.
        if (historyAsked > 12 && historyOwner != null)
            DeviceClient.requestChatHistory(historyOwner, "", 0);
        // The reset happens even when no release was sent, so the next thread starts from the base
        // window.
        historyAsked = 12;
    }

    private void paintFace(AppContext ui, String who, String photoPixels, UUID id,
                           int ax, int ay, int size) {
        Avatars.draw(ui, id, who, photoPixels, ax, ay, size, SHELL);
    }

    private static void paintFaceOn(AppContext ui, String who, String photoPixels, UUID id,
                                    int ax, int ay, int size, int bg) {
        Avatars.draw(ui, id, who, photoPixels, ax, ay, size, bg);
    }

    private static void box(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + h, c);
    }

    private static void dot(class_332 g, int x, int y, int c) {
        g.method_25294(x, y, x + 1, y + 1, c);
    }

    private static void stamp(class_332 g, String[] art, int ax, int ay, int c) {
        for (int gridRow = 0; gridRow < art.length; gridRow++) {
            String scan = art[gridRow];
            for (int gridCol = 0; gridCol < scan.length(); gridCol++)
                if (scan.charAt(gridCol) == '#') dot(g, ax + gridCol, ay + gridRow, c);
        }
    }

    /** Is the cursor over this element? */
    private boolean underCursor(int ax, int ay, int aw, int ah) {
        return inside(curMx, curMy, ax, ay, aw, ah);
    }

    /** Round icon chip. */
    private void glyphBtn(class_332 g, int hub, int flow,
                          boolean lit) {
        glyphBtn(g, hub, flow, lit, -999, -999);
    }
    private void glyphBtn(class_332 g, int hub, int flow,
                          boolean lit, int hx, int hy) {
        // The hover test is a circle: the chip's radius of 12 plus 1 px. The -999 defaults from
        // the short overload keep it from ever hovering.
        boolean hov = Math.hypot(hx - hub, hy - flow) <= 13.0; // r12 + ring pad
        // The heat key mixes the chip's position so that chips at different spots animate
        // independently.
        float f = heat(0x2A0000 + hub * 701 + flow, hov);
        // A lit chip rests as a tint and heats into a stronger wash; a plain one
        // rests near-invisible and brightens in step.
        int wash = lit ? HUE : INK, span = lit ? 48 : 20, hi = lit ? 78 : 38;
        disc(g, hub, flow, 12, withAlpha(wash, Math.round(span + (hi - span) * f)));
    }

    /** A bubble's body with its author's corner left sharp. Mine tails bottom-right,
     *  theirs bottom-left. */
    private static void bubbleShell(class_332 g, int ax, int ay, int aw, int ah, int c,
                                    boolean byMe) {
        // The radius is capped at 14 and at half the shorter side, so small bubbles never get
        // corners that overlap.
        int rad = Math.min(14, Math.min(aw, ah) / 2);
        roundedPanel(g, ax, ay, aw, ah, rad, c, 0);
        int ct = Math.min(rad, Math.min(aw, ah) / 2);
        // A small square with a 4 px radius is laid over the author's corner, so that corner looks
        // nearly sharp where the tail sits.
        if (byMe) roundedPanel(g, ax + aw - ct, ay + ah - ct, ct, ct, 4, c, 0);
        else roundedPanel(g, ax, ay + ah - ct, ct, ct, 4, c, 0);
    }

    /** The action pill's width grows with its label - and the hit-test asks the pill,
     *  not a width of its own. */
    private static int voidBtnW(String action, int aw) {
        // Width is the label plus 44 px of padding, but never wider than the area less 80.
        // onVoidBtn reuses this, so the painted pill and the hit box always match.
        return Math.min(aw - 80, Fonts.bold().method_1727(action) + 44);
    }

    private static boolean onVoidBtn(double hx, double hy, int ax, int ay, int aw, String action) {
        int chipW = voidBtnW(action, aw);
        // The geometry (y + 88, height 30, centred) must stay in step with the pill drawn in
        // paintVoid.
        return inside(hx, hy, ax + (aw - chipW) / 2, ay + 88, chipW, 30);
    }

    /** Soft backdrop + muted badge above a faded hint - for a place with nothing to show,
     *  or to name what it is still loading. {@code action} adds a pill below. */
    private void paintVoid(AppContext ui, int ax, int ay, int aw,
                           String title, String hint, int glyph) {
        paintVoid(ui, ax, ay, aw, title, hint, glyph, null);
    }
    private void paintVoid(AppContext ui, int ax, int ay, int aw,
                           String title, String hint, int glyph, String action) {
        class_332 gfx = ui.graphics();
        int hub = ax + aw / 2;
        int coin = ui.theme().dark ? PANE : PANE_HI;
        disc(gfx, hub, ay + 22, 22, coin); // recessed coin behind the glyph
        switch (glyph) {
            case 1 -> ringGlyph(gfx, hub - 8, ay + 15, INK_SOFT, false, coin);
            case 2 -> handsetGlyph(gfx, hub - 7, ay + 15, INK_SOFT);
            default -> talkGlyph(gfx, hub - 8, ay + 15, INK_SOFT, false, coin);
        }
        textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), title, hub, ay + 54, 1.15f, INK);
        drawCentered(ui, fit(ui.font(), hint, aw - 32), ax, ay + 70, aw, INK_SOFT);
        if (action != null) {
            int chipW = voidBtnW(action, aw);
            int ballX = ax + (aw - chipW) / 2;
            // The heat key comes from the label's hash, so two placeholders with the same action
            // share an animation.
            float f = heat(heatId(11, action.hashCode()), underCursor(ballX, ay + 88, chipW, 30));
            pill(gfx, ballX, ay + 88, chipW, 30,
                    f <= 0.01f ? HUE : blend(HUE, -1, Math.round(f * 40)));
            drawCentered(gfx, Fonts.bold(), action, ballX, ay + 88 + 11, chipW, ON_HUE);
        }
    }

    /** Chevron pointing left. */
    private static void backGlyph(class_332 g, int hub, int flow, int c) {
        for (int step = 0; step < 5; step++) {
            g.method_25294(hub + 2 - step, flow - 5 + step, hub + 4 - step, flow - 3 + step, c);
            g.method_25294(hub + 2 - step, flow + 3 - step, hub + 4 - step, flow + 5 - step, c);
        }
        g.method_25294(hub - 3, flow - 1, hub - 1, flow + 1, c);
    }
    /** Vertical "more" dots. */
    private static void dotsGlyph(class_332 g, int hub, int flow, int c) {
        for (int step = -1; step <= 1; step++) g.method_25294(hub - 1, flow + step * 4 - 1, hub + 1, flow + step * 4 + 1, c);
    }
    /** Speech bubble; unless solid, its centre is hollowed out with {@code hollow}. */
    private static void talkGlyph(class_332 gfx, int ax, int ay, int color, boolean solid, int hollow) {
        roundedPanel(gfx, ax, ay, 16, 12, 4, color, 0);          // bubble
        gfx.method_25294(ax + 3, ay + 11, ax + 7, ay + 15, color); // tail
        if (!solid) {
            roundedPanel(gfx, ax + 2, ay + 2, 12, 8, 3, hollow, 0); // hollow centre
            gfx.method_25294(ax + 4, ay + 10, ax + 6, ay + 13, hollow); // hollow tail
        }
    }
    private static void talkGlyph(class_332 gfx, int ax, int ay, int color, boolean solid) {
        talkGlyph(gfx, ax, ay, color, solid, 0);
    }
    /** Ring: outer disc, hollowed with {@code hollow} unless solid, and a centre dot. */
    private static void ringGlyph(class_332 gfx, int ax, int ay, int color, boolean solid, int hollow) {
        disc(gfx, ax + 8, ay + 7, 7, color);                     // outer disc
        if (!solid) disc(gfx, ax + 8, ay + 7, 4, hollow);        // hollowed for the outline
        disc(gfx, ax + 8, ay + 7, 2, color);                     // centre dot
    }
    private static void ringGlyph(class_332 g, int ax, int ay, int c, boolean solidFill) {
        ringGlyph(g, ax, ay, c, solidFill, 0);
    }
    /** Slanted handset. */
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
            "........###."};
    private static void handsetGlyph(class_332 g, int ax, int ay, int c) { stamp(g, HANDSET_ART, ax, ay, c); }
    /** Pin. */
    private static void pinGlyph(class_332 g, int ax, int ay, int c) {
        box(g, ax + 1, ay, 5, 2, c); box(g, ax + 2, ay + 2, 3, 3, c);
        box(g, ax, ay + 5, 7, 1, c); box(g, ax + 3, ay + 6, 1, 3, c);
    }
    /** Muted bell. */
    private static void hushGlyph(class_332 g, int ax, int ay, int c) {
        box(g, ax + 1, ay + 1, 5, 5, c); box(g, ax, ay + 6, 7, 1, c); box(g, ax + 3, ay + 7, 1, 1, c);
        for (int step = 0; step < 8; step++) dot(g, ax + step - 1, ay + step, c);
    }
    /** Attach paperclip. */
    private static void clipGlyph(class_332 g, int hub, int flow, int c) {
        box(g, hub - 1, flow - 5, 2, 8, c);   // outer rail
        box(g, hub - 4, flow - 3, 2, 6, c);   // inner rail
        box(g, hub - 4, flow + 3, 6, 2, c);   // closed bottom curve
        box(g, hub + 1, flow - 5, 3, 2, c);   // top hook
        box(g, hub + 3, flow - 4, 2, 5, c);   // curved tip
    }
    /** Read receipt: a ✓✓ tick pair. */
    private static void ticksGlyph(class_332 g, int ax, int ay, int c) {
        for (int mark = 0; mark < 2; mark++) {
            int lead = ax + mark * 5;
            box(g, lead, ay + 2, 1, 2, c); box(g, lead + 1, ay + 3, 1, 2, c);
            box(g, lead + 2, ay + 2, 1, 2, c); box(g, lead + 3, ay, 1, 2, c);
        }
    }
    /** Toggle: rounded rail with a sliding knob. */
    private void paintSwitch(class_332 gfx, int ax, int ay, boolean on) {
        pill(gfx, ax, ay, 36, 20, on ? HUE : RAIL_OFF);
        int knobX = on ? ax + 18 : ax + 2;
        disc(gfx, knobX + 8, ay + 10, 8, 0xFFFFFFFF);
    }
    /** Pixel magnifier. */
    private static void lensGlyph(class_332 g, int ax, int ay, int c) {
        for (int step = 1; step < 5; step++) {
            dot(g, ax + step, ay, c); dot(g, ax + step, ay + 5, c);
            dot(g, ax, ay + step, c); dot(g, ax + 5, ay + step, c);
        }
        dot(g, ax + 6, ay + 6, c); dot(g, ax + 7, ay + 7, c);
    }
    /** Plus sign. */
    private static void plusGlyph(class_332 g, int ax, int ay, int c) {
        box(g, ax, ay + 4, 10, 2, c); box(g, ax + 4, ay, 2, 10, c);
    }
    /** Diagonal cross. */
    private static void crossGlyph(class_332 g, int ax, int ay, int c) {
        for (int step = 0; step < 8; step++) {
            dot(g, ax + step, ay + step, c); dot(g, ax + 7 - step, ay + step, c);
        }
    }
    /** Pixel camera. */
    private static void shutterGlyph(class_332 g, int ax, int ay, int c) {
        box(g, ax, ay + 2, 12, 8, c);            // body
        box(g, ax + 4, ay, 4, 2, c);             // top hump
        // Integer.MIN_VALUE is 0x80000000, a fully black fill at half alpha, which darkens the
        // body to form the lens window.
        box(g, ax + 4, ay + 4, 4, 4, Integer.MIN_VALUE); // lens window
        box(g, ax + 5, ay + 5, 2, 2, c);          // lens bead
    }
    /** How long ago the other party's newest line arrived - or the thread's last line when
     *  they have none; "long ago" when there is nothing to measure. */
    private static String seenLabel(ThreadView talk) {
        // An empty thread has no line to measure.
        if (talk == null || talk.messages().isEmpty()) return "long ago";
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return "long ago"; // between worlds - no clock running
        java.util.List<ChatMessage> log = talk.messages();
        ChatMessage tailMsg = log.get(log.size() - 1);
        // The loop searches backwards for the other party's newest line. If they never wrote,
        // tailMsg stays the thread's last line.
        for (int step = log.size() - 1; step >= 0; step--) {
            ChatMessage msg = log.get(step);
            if (msg.senderId() != null && msg.senderId().equals(talk.otherId())) { tailMsg = msg; break; }
        }
        // The age is clamped at 0 so a line stamped ahead of the level's clock does not produce a
        // negative age.
        String age = ChatRegras.idade(java.lang.Math.max(0L, level.method_8510() - tailMsg.gameTime()));
        return "now".equals(age) ? "just now" : age + " ago";
    }

    /** Pixel camcorder - body, lens nub, viewfinder. */
    private static void camcorderGlyph(class_332 g, int ax, int ay, int c) {
        roundedPanel(g, ax, ay, 9, 8, 2, c, 0);
        box(g, ax + 10, ay + 1, 2, 6, c);
        box(g, ax + 9, ay + 2, 1, 4, c);
    }
    /** Pixel paper airplane. */
    private static void sendGlyph(class_332 g, int ax, int ay, int c) {
        for (int step = 0; step < 8; step++) {
            int wing = step < 4 ? step + 1 : 8 - step;
            box(g, ax, ay + step, wing, 1, c);
        }
    }
    /** Solid pixel disc. */
    private static void disc(class_332 g, int hub, int flow, int rad, int color) {
        if (rad <= 0) return;
        for (int spanY = -rad; spanY <= rad; spanY++) {
            // Each row's half-width comes from the circle equation. max(0, ...) guards against
            // rounding, and the +1 on the right edge makes the span include hub + spanX.
            int spanX = (int) Math.round(Math.sqrt(Math.max(0, rad * rad - spanY * spanY)));
            g.method_25294(hub - spanX, flow + spanY, hub + spanX + 1, flow + spanY + 1, color);
        }
    }

    /** Heart figure, pixel-drawn - two lobes into the point. */
    private static final String[] HEART_ART = {
            ".##...##..",
            "####.####.",
            "#########.",
            "#########.",
            ".########.",
            "..######..",
            "...####...",
            "....##....",
            "....#....."};
    /** Whether one cell of the heart figure is filled. */
    private static boolean heartLit(int gridRow, int gridCol) { return HEART_ART[gridRow].charAt(gridCol) == '#'; }
    /** Heart mark. {@code solid} fills it, otherwise only its outline is drawn. */
    private static void heartGlyph(class_332 gfx, int ax, int ay, int c, boolean solid) {
        if (solid) { stamp(gfx, HEART_ART, ax, ay, c); return; }
        int tall = HEART_ART.length, wide = HEART_ART[0].length();
        for (int gridRow = 0; gridRow < tall; gridRow++)
            for (int gridCol = 0; gridCol < wide; gridCol++) {
                if (!heartLit(gridRow, gridCol)) continue;
                // The edge-of-grid checks come first, so the neighbour lookups that follow never
                // index outside the art.
                boolean rim = gridRow == 0 || gridRow == tall - 1 || gridCol == 0 || gridCol == wide - 1
                        || !heartLit(gridRow - 1, gridCol) || !heartLit(gridRow + 1, gridCol)
                        || !heartLit(gridRow, gridCol - 1) || !heartLit(gridRow, gridCol + 1);
                // A filled cell that touches an empty one, or the grid's border, is part of the
                // outline and gets drawn; interior cells are skipped.
                if (rim) dot(gfx, ax + gridCol, ay + gridRow, c);
            }
    }

    private static void checkGlyph(class_332 gfx, int ax, int ay, int color) {
        for (int step = 0; step < 4; step++) box(gfx, ax + step, ay + 3 + step, 2, 2, color);
        for (int step = 0; step < 6; step++) box(gfx, ax + 3 + step, ay + 6 - step, 2, 2, color);
    }

    /** A message field with a transparent background, no vanilla hint, and a strip painted
     *  over its bottom row in {@code coverArgb}. */
    private static final class PillField extends TextField {
        /** Colour of the strip over the field's bottom row. */
        int coverArgb = 0xFF242A38;
        /** Numeric field: every value set keeps only its digits. */
        boolean soNumero = false;
        PillField(class_327 font, int ax, int ay, int aw, int ah, class_2561 hint, DeviceTheme theme) {
            super(font, ax, ay, aw, ah, hint, theme);
            // With the background off, the caller's pill wash behind the field shows through.
            transparentBg = true;   // no opaque background - we paint the wash ourselves
            method_47404(null);     // no vanilla hint; ghostText paints the placeholder
        }
        /** Every value set passes through here, so a numeric field keeps only digits. */
        @Override
        public void method_1867(String texto) {
            // setText goes through here, so even pasted or programmatic values are reduced to
            // digits.
            super.method_1867(soNumero ? Numbers.soDigitos(texto) : texto);
        }
        @Override
        public void method_48579(class_332 g, int hx, int hy, float pt) {
            super.method_48579(g, hx, hy, pt);
            // Cover the field's bottom row.
            g.method_25294(method_46426(), method_46427() + method_25364() - 1, method_46426() + method_25368(),
                    method_46427() + method_25364(), coverArgb);
        }
    }

    /** Mixes fg over bg by an alpha veil (0..255); the result is opaque. */
    private static int blend(int bg, int fg, int veil) {
        // The veil is clamped to 0..255 first. The inputs' alpha is ignored, so the result is
        // always opaque.
        float a = Math.min(255, Math.max(0, veil)) / 255f;
        int rad = (int) (((fg >> 16) & 0xFF) * a + ((bg >> 16) & 0xFF) * (1 - a));
        int gg = (int) (((fg >> 8) & 0xFF) * a + ((bg >> 8) & 0xFF) * (1 - a));
        int b = (int) ((fg & 0xFF) * a + (bg & 0xFF) * (1 - a));
        return 0xFF000000 | (rad << 16) | (gg << 8) | b;
    }

    /** A faded placeholder, painted by us, shown only while a field is EMPTY. The fields carry a
     *  nulled vanilla hint, so without this an empty box reads as no placeholder at all. */
    private void ghostText(AppContext ui, PillField box, String text, int ax, int ay) {
        ghostText(ui, box, text, ax, ay, INK_FAINT);
    }
    private void ghostText(AppContext ui, PillField box, String text, int ax, int ay, int color) {
        // A null field shows the placeholder as well, so a field not yet built still shows its
        // hint.
        if (box == null || box.method_1882().isEmpty()) draw(ui, text, ax, ay, color);
    }

    /** Detach an app-owned field from the screen so it stops receiving events. */
    private static void dropField(AppContext ui, TextField box) {
        // Any failure while removing is swallowed, so detaching a field that is already gone is
        // harmless.
        try { ui.screen().removeAppWidget(box); } catch (Throwable ignored) {}
    }
    /** Live-clamp helper for the phone field: delegates to the agenda's ASCII digit check. */
    private static boolean digitsOnlyOrEmpty(String sp) {
        return AgendaRegras.soDigitosAscii(sp);
    }
}
