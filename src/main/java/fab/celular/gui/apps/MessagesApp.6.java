/*
 * Runs the messaging app on the phone screen. A Scene field picks the screen, and mouseClicked
 * sends each click to one of three places: the mute and pin toggles for inbox rows (right or
 * middle button), the start of a hold inside a scrollable list band (left button), or the Tap
 * handler stored in taps for the current scene. The need*Field methods create each text field
 * once, register it with the screen and focus it, and on later calls only move it, so typed text
 * survives redraws. Row hit-tests turn a click into a 56-pixel row index using listOff.
 */
package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.Numbers;
import fab.celular.data.chat.ChatMessage;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.DeviceLayout;
import fab.celular.gui.DeviceTheme;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;
import fab.celular.gui.widgets.TextField;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Holds all per-session app state in instance fields, so drafts, search text and open
 * conversations last only as long as this instance.
 */
public final class MessagesApp extends AppScreen {

    /** Paleta de quase-preto do app. */
    private int SHELL = 0xFF0F1218;
    private int PANE_HI = 0xFF242A38;

    private int INK = 0xFFF5F7FB;
    private int INK_SOFT = 0xFFA3ACBC;
    private int HUE = 0xFF26E682;
    private int ON_HUE = 0xFF0B1016;
    private int PENDING_DOT = 0xFF26E682;

    /** As telas. */
    public enum Scene {
        /**
         * Each scene carries an int rail value and a modal flag; the one-argument constructor
         * leaves modal false.
         */
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0), CREW_RENAME(-1), MSG_MENU(-1, true), MSG_TWEAK(-1, true), POST(-1), REEL(-1), CREW_MEMBER(-1, true), CARD(-1), ASK(-1, true), CLIP(-1, true), RELAY(0), PREFS(-1), SAVED(0);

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

    /** Ações destrutivas. Pedem confirmação. */
    private enum Peril {
        /**
         * Each value is passed to askFirst with a prompt and the scene to return to, as tapFeed
         * does with DROP_POST.
         */
        DROP_MSG, DROP_POST, KICK, QUIT_CREW
    }

    /** As abas da barra de baixo. */
    public enum Deck {
        TALKS, MOMENTS, DIALS
    }

    /** O filtro da lista de conversas. */
    public enum Sieve {
        EVERY, PENDING, CREWS
    }

    /** Um toque. Devolve se consumiu. */
    private interface Tap {
        /**
         * Receives the click point plus the app area rectangle computed in mouseClicked; tapScene
         * treats a scene with no stored Tap as not consumed.
         */
        boolean hit(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah);
    }

    /**
     * The app starts on the inbox with the Chats tab and no filter.
     */
    private Scene scene = Scene.INBOX;
    private Deck deck = Deck.TALKS;
    private Sieve sieve = Sieve.EVERY;
    /** Número da conversa 1:1 aberta. {@code null} enquanto não abriu nenhuma. */
    private String openDmNumber  = null;
    /** Id da crew aberta. Vive separado do 1:1. */
    private UUID openCrewId = null;
    /** Texto da mensagem escolhida, que o campo de edição recebe. */
    private String pickedMsgText = "";
    /** Autor do story aberto. */
    private UUID reelAuthorId = null;
    /**
     * listRail is reset to 0 by inbox, feed and dialer navigation, while talkRail is reset
     * whenever a conversation is opened.
     */
    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();
    /** Rolagem da lista, em pixel. */
    private int listOff = 0;
    
    /**
     * Bounds of the vertical band where a left press starts a hold in mouseClicked; they are only
     * read here.
     */
    private int railTop = 0;
    private int railBottom = 0;
    /** True enquanto o dedo segura dentro de uma lista rolável. */
    private boolean holding = false;
    /** Onde o dedo apertou. Base do arrasto e do desempate entre toque e arraste. */
    private double holdX;
    private double holdY;
    /** Quanto o dedo já andou. */
    private double dragDist = 0;
    /** A tela em que o dedo segurou. */
    private Scene holdScene = null;
    /** Efeito de entrada, medido pelo relógio e não pelo redesenho. */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();
    /**
     * Cleared together with bubbleBorn each time a conversation is opened from the inbox.
     */
    private final HashMap<UUID, Long> readMark = new HashMap<>();
    /** A barrinha de pesquisa da lista. Aberta, ela empurra o filtro para baixo. */
    private boolean finderOpen = false;
    /**
     * Mirrors the search field: needFinderField copies the field text here on every call, a new
     * field starts from this value, and closing the search empties it.
     */
    private String finderText = "";
    /** Os campos de texto, um por tela. */
    private PillField writerField  = null;
    private PillField tweakField   = null;
    private PillField dialField    = null;
    private PillField crewNameField = null;
    private PillField postField    = null;
    private PillField finderField  = null;

    /** Descer a lista até o fim. Vale uma vez, quando a conversa é aberta. */
    private boolean jumpToEnd = false;


    /** A foto escolhida pra publicar, se houver. */
    private GalleryPhoto postPhoto = null;
    /** O tom escolhido. Guarda o índice, não o ARGB. */
    private int postToneIdx = 0;
    /** Quando a publicação foi enviada. */
    private long postFlashAt = 0L;
    /** A casinha de resposta no story. */
    private PillField reelReplyField = null;
    /** A barrinha de buscar na conversa. */
    private PillField talkFinderField = null;
    
    /** As marcas de calar e fixar, compartilhadas com {@link MarcasDoMensageiro}. */
    private final Set<String> hushed = MarcasDoMensageiro.CALADAS;
    /**
     * These sets are the same objects as the static sets in MarcasDoMensageiro, so toggles here
     * change them directly and MarcasDoMensageiro.salvar() stores the result.
     */
    private final Set<String> stuck  = MarcasDoMensageiro.FIXADAS;
    /** A tela que abriu as preferências, pra voltar pra ela e não pro início. */
    private Scene prefsBackScene = Scene.INBOX;
    /** A foto escolhida no dispositivo, à espera do "enviar". */
    private GalleryPhoto outboundPhoto = null;

    /** Nome do grupo guardado enquanto o campo não existe; o campo novo nasce com ele. */
    private String crewNameSeed = "";

    /** Rascunho da mensagem, devolvido ao campo quando ele é recriado. */
    private String writerDraft = "";
    /** Rascunho por conversa. Não sobrevive à sessão. */
    private final Map<String, String> draftByConvo = new HashMap<>();

    /** O toque de cada tela. */
    private final EnumMap<Scene, Tap> taps = new EnumMap<>(Scene.class);

    /**
     * For crews, ref is a UUID string that tapInbox parses with UUID.fromString; for one-to-one
     * chats, it is the number that is copied into openDmNumber.
     */
    private record Convo(String ref, String title, String blurb, long stamp, int pending, boolean crew, String faceBits,
            UUID faceId, int heads, boolean live) {}

    /** Campo sem fundo, com uma linha de cobertura na base; pode aceitar só dígitos. */
    private static final class PillField extends TextField {
        /** A cor da linha pintada na base do campo. */
        int coverArgb = 0xFF242A38;
        /** Aceita só dígitos. */
        boolean soNumero = false;

        /** Filtra o texto inserido quando o campo só aceita dígitos. */
        @Override
        public void method_1867(String texto) {
            // When soNumero is set, inserted text goes through Numbers.soDigitos before the
            // superclass receives it, so pasted text loses its non-digits.
            super.method_1867(soNumero ? Numbers.soDigitos(texto) : texto);
        }

        PillField(class_327 font, int ax, int ay, int aw, int ah, class_2561 hint, DeviceTheme theme) {
            super(font, ax, ay, aw, ah, hint, theme);
            transparentBg = true;
            // Every PillField is built with a transparent background and with method_47404 called
            // with null.
            method_47404(null);
        }

        @Override
        public void method_48579(class_332 gfx, int hx, int hy, float pt) {
            super.method_48579(gfx, hx, hy, pt);
            // After the normal render, this fills a strip one pixel tall across the full width,
            // from y + height - 1 to y + height, in coverArgb.
            gfx.method_25294(method_46426(), method_46427() + method_25364() - 1, method_46426() + method_25368(), method_46427() + method_25364(), coverArgb);
        }
    }

    /**
     * Needs text or a photo. With a photo, the pixels go out with the text as caption and
     * postToneIdx is ignored; without one, the text goes out with the tone index. It then records
     * the send time, returns to FEED, clears the photo and drops the field, so the next compose
     * starts empty.
     */
    private void firePost(AppContext ui) {
        String text = postField != null ? postField.method_1882() : "";
        boolean withPic = postPhoto != null;
        // Blank text with no photo only shows a toast and changes no state.
        if (text.isBlank() && !withPic) { ui.screen().toast("Write something or pick a photo."); return; }
        if (withPic) DeviceClient.setChatStatusPhoto(ui.ownerId(), postPhoto.pixels(), text);
        else         DeviceClient.setChatStatusText(ui.ownerId(), text, postToneIdx);
        postFlashAt = System.currentTimeMillis();
        scene = Scene.FEED;
        postPhoto = null;
        if (postField != null) { dropField(ui, postField); postField = null; }
    }
    /**
     * The position arguments move an existing field on every call, but aw and ah are used only
     * when the field is created.
     */
    private void needWriterField(AppContext ui, int ax, int ay, int aw, int ah) {
        // Com foto, o campo é a legenda, com limite menor.
        int writerCap = outboundPhoto != null ? 96 : 256;
        if (writerField != null) {
            writerField.method_46421(ax);
            writerField.method_46419(ay);
            writerField.coverArgb = PANE_HI;
            writerField.method_1880(writerCap);
            return;
        }
        writerField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Message"), ui.theme());
        writerField.method_1880(writerCap);
        // Rascunho guardado da conversa aberta, senão o rascunho geral.
        String cKey = openConvoKey();
        // The open conversation's own draft wins and is removed from the map once used; otherwise
        // the general writerDraft is used and then emptied. For example, a stored "hi" for the
        // open key fills the field, and the map entry is removed while writerDraft is left
        // untouched.
        String stash = cKey != null ? draftByConvo.get(cKey) : null;
        if (stash != null && !stash.isEmpty()) { writerField.method_1852(stash); draftByConvo.remove(cKey); }
        else if (writerDraft != null && !writerDraft.isEmpty()) { writerField.method_1852(writerDraft); writerDraft = ""; }
        writerField.coverArgb = PANE_HI;
        // The field is registered with the screen before it is focused.
        ui.screen().porWidgetDeApp(writerField);
        ui.screen().setFocusedWidget(writerField);
    }

    /**
     * The text comes from pickedMsgText only at creation, so picking another message while the
     * field exists leaves the old text in it.
     */
    private void needTweakField(AppContext ui, int ax, int ay, int aw, int ah) {
        if (tweakField != null) {
            tweakField.method_46421(ax);
            tweakField.method_46419(ay);
            tweakField.coverArgb = PANE_HI;
            return;
        }
        tweakField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Edit"), ui.theme());
        tweakField.method_1880(256);
        tweakField.method_1852(pickedMsgText == null ? "" : pickedMsgText);
        tweakField.coverArgb = PANE_HI;
        ui.screen().porWidgetDeApp(tweakField);
        ui.screen().setFocusedWidget(tweakField);
    }

    /**
     * Unlike the other fields, the dial field is not focused when it is created.
     */
    private void needDialField(AppContext ui, int ax, int ay, int aw, int ah) {
        if (dialField != null) {
            dialField.method_46421(ax);
            dialField.method_46419(ay);
            dialField.coverArgb = PANE_HI;
            return;
        }
        // Só dígitos, até 11.
        dialField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Phone number"), ui.theme());
        // Input is limited three ways: inserted text is filtered, the cap is 11, and
        // digitsOnlyOrEmpty is passed to method_1890.
        dialField.soNumero = true;
        dialField.method_1880(11);
        dialField.method_1890(MessagesApp::digitsOnlyOrEmpty);
        dialField.coverArgb = PANE_HI;
        ui.screen().porWidgetDeApp(dialField);
    }

    private void needCrewNameField(AppContext ui, int ax, int ay, int aw, int ah) {
        if (crewNameField != null) {
            crewNameField.method_46421(ax);
            crewNameField.method_46419(ay);
            crewNameField.coverArgb = PANE_HI;
            return;
        }
        crewNameField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Group name"), ui.theme());
        crewNameField.method_1880(32);
        // The seed is used once and then cleared, so a later recreation starts empty.
        if (crewNameSeed != null && !crewNameSeed.isEmpty()) { crewNameField.method_1852(crewNameSeed); crewNameSeed = ""; }
        crewNameField.coverArgb = PANE_HI;
        ui.screen().porWidgetDeApp(crewNameField);
        ui.screen().setFocusedWidget(crewNameField);
    }

    /**
     * The ghost hint is used only at creation, so a later call with a different hint keeps the
     * first one. The cap is 96 with a photo and 128 without, and it is re-applied on each call.
     */
    private void needPostField(AppContext ui, int ax, int ay, int aw, int ah, String ghost, int cover) {
        if (postField != null) {
            postField.method_46421(ax);
            postField.method_46419(ay);
            postField.coverArgb = cover;
            postField.method_1880(postPhoto != null ? 96 : 128);
            return;
        }
        postField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470(ghost), ui.theme());
        postField.method_1880(postPhoto != null ? 96 : 128);
        postField.coverArgb = cover;
        ui.screen().porWidgetDeApp(postField);
        ui.screen().setFocusedWidget(postField);
    }

    /**
     * The in-chat search field is capped at 64 and focused when it is created.
     */
    private void needTalkFinder(AppContext ui, int ax, int ay, int aw, int ah) {
        if (talkFinderField != null) {
            talkFinderField.method_46421(ax);
            talkFinderField.method_46419(ay);
            talkFinderField.coverArgb = PANE_HI;
            return;
        }
        talkFinderField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Search in chat"), ui.theme());
        talkFinderField.method_1880(64);
        talkFinderField.coverArgb = PANE_HI;
        ui.screen().porWidgetDeApp(talkFinderField);
        ui.screen().setFocusedWidget(talkFinderField);
    }

    /** Busca vazia aceita todas as mensagens. */
    private static boolean msgHits(ChatMessage msg, String needle) {
        if (needle == null || needle.isEmpty()) return true;
        for (String field : new String[]{msg.body(), msg.caption(), msg.senderName()}) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /**
     * On later calls the field is only moved; its dark cover, set once here, is never replaced by
     * PANE_HI as it is for the other fields.
     */
    private void needReelReply(AppContext ui, int ax, int ay, int aw, int ah) {
        if (reelReplyField != null) { reelReplyField.method_46421(ax); reelReplyField.method_46419(ay); return; }
        // Cobertura escura própria do story, não a da paleta.
        reelReplyField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Reply…"), ui.theme());
        reelReplyField.method_1880(200);
        reelReplyField.coverArgb = 0xFF14171E;
        ui.screen().porWidgetDeApp(reelReplyField);
        ui.screen().setFocusedWidget(reelReplyField);
    }

    /**
     * Because every call copies the field text into finderText, the query survives if the field is
     * dropped and created again while the search stays open.
     */
    private void needFinderField(AppContext ui, int ax, int ay, int aw, int ah) {
        if (finderField != null) {
            finderField.method_46421(ax);
            finderField.method_46419(ay);
            finderField.coverArgb = PANE_HI;
            finderText = finderField.method_1882();
            return;
        }
        finderField = new PillField(ui.font(), ax, ay, aw, ah, class_2561.method_43470("Search"), ui.theme());
        finderField.method_1880(32);
        finderField.method_1852(finderText);
        finderField.coverArgb = PANE_HI;
        ui.screen().porWidgetDeApp(finderField);
        ui.screen().setFocusedWidget(finderField);
    }

    /** Barra de abas de baixo, com o contador de conversas pendentes. */
    private void paintTabBar(AppContext ui, int ax, int ay, int aw, int ah) {
        class_332 gfx = ui.graphics();
        gfx.method_25294(ax, ay, ax + aw, ay + ah, SHELL);

        String[] captions = {"Chats", "Status", "Calls"};
        Deck[] decks = {Deck.TALKS, Deck.MOMENTS, Deck.DIALS};
        // Conversas privadas cuja última mensagem não é minha.
        int pipTotal = 0;
        if (ui.snapshot() != null && ui.snapshot().caixaDeMensagens() != null)
            for (ThreadView talk : ui.snapshot().caixaDeMensagens().privateThreads()) {
                if (talk.messages().isEmpty()) continue;
                ChatMessage tailMsg = talk.messages().get(talk.messages().size() - 1);
                if (tailMsg.senderId() != null && !tailMsg.senderId().equals(ui.ownerId())) pipTotal++;
            }
        // Integer division: with aw = 200 each tab is 66 wide, and the rightmost 2 pixels fall
        // outside every tab.
        int tabW = aw / 3;
        for (int step = 0; step < 3; step++) {
            int tabX = ax + step * tabW;
            boolean lit = decks[step] == deck;
            int hub = tabX + tabW / 2;
            float hf = heat(heatId(10, step), underCursor(tabX, ay, tabW, ah));
            // The heat value is scaled by 255 and rounded into a blend weight; for example, 0.5
            // gives 128.
            int color = lit ? HUE : blend(INK_SOFT, INK, Math.round(hf * 255f));
            int gy = ay + 3;
            switch (step) {
                case 1: ringGlyph(gfx, hub - 8, gy, color, false, SHELL); break;
                case 2: handsetGlyph(gfx, hub - 7, gy, color); break;
                default: talkGlyph(gfx, hub - 8, gy, color, false, SHELL); break;
            }

            textoEscaladoNoCentro(ui.graphics(), lit ? Fonts.bold() : ui.font(), captions[step],
                    hub, ay + 21, 0.85f, color);

            if (decks[step] == Deck.TALKS && pipTotal > 0) {
                // Above 99 the badge reads "99+", so 120 pending chats show "99+".
                String pipText = pipTotal > 99 ? "99+" : String.valueOf(pipTotal);
                // The badge is the text width plus 6 pixels, but never narrower than 11.
                int chipW = Math.max(11, ui.font().method_1727(pipText) + 6);
                int ballX = hub + 9;
                // Escala a partir do centro da pílula.
                gfx.method_51448().method_22903();
                // The scale is centred on the middle of the pill: ballX + chipW / 2 across and ay
                // + 5.5, half of the 11-pixel height, down. The factor comes from countPop, keyed
                // by "nav" and the count.
                Motion.scaleAround(gfx, ballX + chipW / 2f, (float) (ay + 5.5f), countPop("nav", pipTotal));
                pill(gfx, ballX, ay, chipW, 11, PENDING_DOT);
                textoEscaladoNoCentro(ui.graphics(), Fonts.bold(), pipText, ballX + chipW / 2, ay + 2, 0.85f, ON_HUE);
                gfx.method_51448().method_22909();
            }
            if (lit) {
                // The dot sits at ay + 30 under the tab centre, with radius 2.
                disc(gfx, hub, ay + 32 - 2, 2, HUE);
            }
        }
    }

    @Override
    public boolean mouseClicked(AppContext ui, double hx, double hy, int btn) {
        DeviceLayout layout = ui.layout();
        int ax = layout.screenX;
        int ay = layout.screenY + 22;
        int aw = layout.screenW;
        // The app area starts 22 pixels below screenY and is at least 40 tall. For example,
        // screenY 50 and navBarY 300 give ay 72 and ah 228.
        int ah = Math.max(40, layout.navBarY - ay);

        // The palette is resolved, the marks are ensured for the owner and mirrorTargets runs
        // before any hit-test, for every click.
        resolvePalette(ui);

        MarcasDoMensageiro.garantir(ui.ownerId());

        mirrorTargets();

        // Right and middle clicks in the inbox pick a row with (hy - list top + listOff) / 56. For
        // example, hy 150, top 120 and listOff 40 give 70, which is row 1, the second
        // conversation. Clicks in the bottom 32 pixels are ignored.
        if ((btn == 1 || btn == 2) && scene == Scene.INBOX) {
            int flow = inboxTop(ay);
            int stepH = 56;
            int localY = (int) (hy - flow + listOff);
            if (localY < 0 || hy >= ay + ah - 32) return false;
            int pos = localY / stepH;
            List<Convo> convos = gatherConvos(ui);
            if (pos >= 0 && pos < convos.size()) {
                Convo cv = convos.get(pos);
                String tag = convoTag(cv.crew(), cv.ref());
                if (btn == 1) { // Botão direito cala.
                    // Each button toggles its mark, keyed by convoTag: a tag already in the set is
                    // removed, otherwise it is added.
                    if (hushed.contains(tag)) { hushed.remove(tag); ui.screen().toast("Chat unmuted"); }
                    else { hushed.add(tag); ui.screen().toast("Chat muted"); }
                } else { // Botão do meio fixa.
                    if (stuck.contains(tag)) { stuck.remove(tag); ui.screen().toast("Unpinned"); }
                    else { stuck.add(tag); ui.screen().toast("Pinned"); }
                }
                // The marks are saved after every toggle.
                MarcasDoMensageiro.salvar();
                return true;
            }
            // A click below the last row is not consumed.
            return false;
        }

        // A left press inside a list band is consumed here without running the scene's Tap. Its
        // start point is kept, and dragDist starts at zero so later movement can be measured from
        // it.
        if (btn == 0 && railOf(scene) != null && hy >= railTop && hy < railBottom) {
            holding = true;
            holdX = hx; holdY = hy;
            holdScene = scene;
            dragDist = 0;
            return true;
        }

        return tapScene(ui, hx, hy, ax, ay, aw, ah);
    }

    private boolean tapScene(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        Tap tap = taps.get(scene);
        // Returns false when no handler is stored for the current scene.
        return tap != null && tap.hit(ui, hx, hy, ax, ay, aw, ah);
    }

    /** Toques na lista de conversas. */
    private boolean tapInbox(AppContext ui, double hx, double hy, int ax, int ay, int aw,
                             int ah) {
        int btnCy = ay + 22;
        // The header buttons are 24-pixel squares centred at ay + 22; glyphBtnCx slot 2 is search,
        // slot 1 is new chat and slot 0 is preferences.
        if (inside(hx, hy, glyphBtnCx(ax, aw, 2) - 12, btnCy - 12, 24, 24)) { // PESQUISA
            finderOpen = !finderOpen;
            // Closing the search clears the query and drops its field; opening or closing it also
            // scrolls the list to the top.
            if (!finderOpen) {
                finderText = "";
                if (finderField != null) { dropField(ui, finderField); finderField = null; }
            }
            jumpRail(listRail, 0);
            return true;
        }
        if (inside(hx, hy, glyphBtnCx(ax, aw, 1) - 12, btnCy - 12, 24, 24)) { // NOVA CONVERSA
            scene = Scene.START;
            jumpRail(listRail, 0);
            return true;
        }
        if (inside(hx, hy, glyphBtnCx(ax, aw, 0) - 12, btnCy - 12, 24, 24)) { // PREFERÊNCIAS
            // Preferences remember the inbox as the scene to return to.
            prefsBackScene = Scene.INBOX;
            scene = Scene.PREFS;
            return true;
        }
        // O rodapé é a barra de abas.
        int tabTop = ay + ah - 32;
        if (hy >= tabTop) {
            // Lane 0 only sets the deck because the inbox is already showing. A click in the
            // leftover pixels past the third tab gives lane 3, which changes nothing but is still
            // consumed.
            int lane = (int) ((hx - ax) / (aw / 3));
            if (lane == 0) { deck = Deck.TALKS; }
            else if (lane == 1) { deck = Deck.MOMENTS; scene = Scene.FEED; jumpRail(listRail, 0); }
            else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
            return true;
        }
        // A faixa do filtro desce quando a pesquisa está aberta.
        int segY = ay + 48 + (finderOpen ? 38 : 0);
        Sieve sieveTap = sieveHit(hx, hy, ax, segY, aw);
        if (sieveTap != null) {
            // Only a change of filter resets scrolling; tapping the current filter keeps the
            // position.
            if (sieveTap != sieve) jumpRail(listRail, 0);
            sieve = sieveTap;
            return true;
        }

        int lid = inboxTop(ay);
        // Taps between the header and the list top, or in the tab bar, are consumed without
        // effect.
        if (hy < lid || hy >= tabTop) return true;
        // Posição dentro da lista rolada.
        int localY = (int) (hy - lid + listOff);

        int flow = 0;
        List<Convo> convos = gatherConvos(ui);
        if (convos.isEmpty()) {
            // Botão de nova conversa, só quando a lista está vazia sem busca.
            boolean finding = finderField != null && !finderField.method_1882().isBlank();
            // The "New chat" button scrolls with the list, which is why listOff is subtracted. It
            // is offered only when no search text is typed.
            if (!finding && onVoidBtn(hx, hy, ax, lid + 24 - listOff, aw, "New chat")) {
                scene = Scene.START;
                jumpRail(listRail, 0);
            }
            return true;
        }
        // Rows are 56 pixels tall, and flow tracks each row's top in list coordinates.
        for (Convo cv : convos) {
            if (localY >= flow && localY < flow + 56) {
                if (cv.crew()) {
                    // UUID.fromString throws on a ref that is not a UUID, so crew refs must be
                    // UUID strings.
                    openCrewId = UUID.fromString(cv.ref());
                    scene = Scene.CREW;
                    jumpRail(talkRail, 0);
                    // Opening either kind of conversation resets the talk scroll, asks for one
                    // jump to the end, and clears the entry and read timing state.
                    jumpToEnd = true;
                    bubbleBorn.clear();
                    readMark.clear();
                    resetTalkTrack();
                } else {
                    // openCrewId is cleared so no crew stays open behind the chat; the crew branch
                    // does not clear openDmNumber.
                    openCrewId = null;
                    openDmNumber = cv.ref();
                    scene = Scene.SOLO;
                    jumpRail(talkRail, 0);
                    jumpToEnd = true;
                    bubbleBorn.clear();
                    readMark.clear();
                    resetTalkTrack();
                }
                return true;
            }
            flow += 56;
        }
        return true;
    }

    /** Toques na lista de status. */
    private boolean tapFeed(AppContext ui, double hx, double hy, int ax, int ay, int aw, int ah) {
        int btnCy = ay + 22;
        // In the status list, header slot 1 opens the composer and slot 0 opens CARD.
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
            int lane = (int) ((hx - ax) / (aw / 3));
            // Lane 0 returns to the inbox, lane 2 opens the dialer, and both scroll to the top.
            if (lane == 0) { deck = Deck.TALKS; scene = Scene.INBOX; jumpRail(listRail, 0); }
            else if (lane == 1) { deck = Deck.MOMENTS; }
            else if (lane == 2) { deck = Deck.DIALS; scene = Scene.DIALER; jumpRail(listRail, 0); }
            return true;
        }
        // O próprio status fica fixo no topo, não rola.
        int selfY = ay + 48;
        StatusPost own = myPost(ui);
        // The 22-pixel delete button lies inside the own-status row, so it is tested first;
        // otherwise a tap on it would open the status. Delete is offered only when a status
        // exists, and it asks for confirmation before returning to FEED.
        if (own != null && inside(hx, hy, ax + aw - 44, selfY + 14, 22, 22)) {
            askFirst(Peril.DROP_POST, "Delete your status?", Scene.FEED);
            return true;
        }
        if (inside(hx, hy, ax + 12, selfY + 4, aw - 24, 54)) {
            // Tapping the own row views your status if you have one and opens the composer if you
            // don't.
            if (own != null) { reelAuthorId = ui.ownerId(); scene = Scene.REEL; }
            else scene = Scene.POST;
            return true;
        }
        // Posição dentro da lista rolada.
        int guestY = feedTop(ay);
        if (hy < guestY || hy >= tabTop) return true;
        // Other users' statuses scroll below the fixed own row from feedTop, using the same
        // 56-pixel rows and listOff.
        int localY = (int) (hy - guestY + listOff);
        List<StatusPost> guests = guestPosts(ui);
        int walk = 0;
        for (StatusPost sp : guests) {
            if (localY >= walk && localY < walk + 56) {
                reelAuthorId = sp.ownerId();
                scene = Scene.REEL;
                // Opening someone's status also marks it as viewed for the owner.
                DeviceClient.markChatStatusViewed(ui.ownerId(), sp.ownerId());
                return true;
            }
            walk += 56;
        }
        // Every tap that reaches the list is consumed, even one below the last row.
        return true;
    }

}
