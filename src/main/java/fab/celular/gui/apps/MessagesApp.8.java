package fab.celular.gui.apps;

import fab.celular.client.DeviceClient;
import fab.celular.client.MarcasDoMensageiro;
import fab.celular.data.ContactView;
import fab.celular.data.Numbers;
import fab.celular.data.chat.StatusPost;
import fab.celular.data.chat.ThreadView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.gui.AppContext;
import fab.celular.gui.Dialer;
import fab.celular.gui.Fonts;
import fab.celular.gui.Motion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_332;

/**
 * Messages app: private chats, groups, status posts, profile cards and calls.
 */
public final class MessagesApp extends AppScreen {
    // ─── palette ───

    private int SHELL = -15789544;
    private int INK = -657413;
    private int INK_SOFT = -6050628;
    private int INK_FAINT = -8813670;
    private int HUE = -14227838;
    private int ON_HUE = -16052202;
    private int DANGER = -42401;

    // ─── state machine ───

    /** Every screen the app can show. */
    public enum Scene {
        /**
         * rail and modal are given for each scene. modal marks the overlays shown on top of an
         * open conversation.
         */
        INBOX(0), FEED(0), DIALER(0), SOLO(1), CREW(1), START(0), CREW_NEW(0), CREW_INFO(2), CREW_INVITE(0),
        CREW_RENAME(-1), MSG_MENU(-1, true), MSG_TWEAK(-1, true), POST(-1), REEL(-1), CREW_MEMBER(-1, true),
        CARD(-1), ASK(-1, true),
        /** Attachment sheet over an open conversation. */
        CLIP(-1, true),
        /** Picker for the chat a message is forwarded to. */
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

    /** Which root tab is open. */
    public enum Deck { TALKS, MOMENTS, DIALS }

    private Scene scene = Scene.INBOX;
    private Deck deck    = Deck.TALKS;

    /** Number of the open private convo, or {@code null} if none. */
    private String openDmNumber = null;

    /** The crew whose conversation is open, or {@code null}. */
    private UUID openCrewId = null;

    /** The message picked from the message menu. */
    private UUID   pickedMsgId   = null;
    private String pickedMsgText = "";
    private boolean pickedMsgInCrew = false;
    private UUID   pickedMsgCrewId  = null;
    private String pickedMsgNumber  = null;

    /** Author whose status the reel shows. */
    private UUID reelAuthorId = null;

    // ─── scroll & motion ───

    private final Motion.Scroll listRail = new Motion.Scroll();
    private final Motion.Scroll talkRail = new Motion.Scroll();

    /** Scroll offset of the list sheets. */
    private int listOff = 0;

    // ─── receipts & notify state ───

    /** Time each message bubble appeared, keyed by message id. */
    private final HashMap<UUID, Long> bubbleBorn = new HashMap<>();

    private final HashMap<UUID, Long> readMark = new HashMap<>();

    /** Pin the view to the newest message on the next paint. */
    private boolean jumpToEnd = false;

    // ─── profile cards & blocking ───

    /** Owner of the open profile card, or {@code null} for your own. */
    private UUID cardOwnerId = null;

    /** Blocked numbers. */
    private final Set<String> walled = MarcasDoMensageiro.BLOQUEADOS;

    /** Photo attached to the next message. */
    private GalleryPhoto outboundPhoto = null;

    /** A chat the picker can list — private thread or crew. */
    private record Convo(String ref, String title, String blurb,
                         long stamp, int pending, boolean crew,
                         String faceBits, UUID faceId, int heads, boolean live) {}
}
