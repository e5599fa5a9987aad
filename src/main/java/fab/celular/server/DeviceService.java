/*
 * Server-side logic for a phone item (CelularItem) that checks who may use a phone, rate-limits
 * their requests, runs named actions against DeviceStore and sends device snapshots back to
 * players. A client action enters through handleAction, which builds a Pedido and runs the
 * matching Acao from the ROTAS table. responder then answers the caller at once and queues every
 * other player the action reached in SUJOS. drenarSujos runs at the start of tickBots and sends
 * each queued player a snapshot of the phone they hold, so other players see an update one drain
 * later. Static state is shared across calls: the dirty set, hand records, PIN grants and
 * lockouts, the bot reply queue and the rate-limit counters.
 */
package fab.celular.server;

import fab.celular.CelularMod;
import fab.celular.calls.CallCoordinator;
import fab.celular.data.DeviceView;
import fab.celular.data.Numbers;
import fab.celular.data.SearchResult;
import fab.celular.data.UserProfile;
import fab.celular.data.Wire;
import fab.celular.data.chat.MessagesView;
import fab.celular.data.gallery.GalleryPhoto;
import fab.celular.data.gallery.GalleryView;
import fab.celular.data.games.TetrisStats;
import fab.celular.data.games.chess.ChessView;
import fab.celular.data.legacychat.LegacyChatView;
import fab.celular.data.notes.NotesView;
import fab.celular.data.paint.PaintCanvas;
import fab.celular.data.paint.PaintView;
import fab.celular.data.social.SocialProfile;
import fab.celular.data.social.SocialView;
import fab.celular.item.CelularItem;
import fab.celular.net.CallFramePacket;
import fab.celular.net.DeviceSyncPacket;
import fab.celular.net.ImageBlobPacket;
import fab.celular.net.NoticePacket;
import fab.celular.net.OpenDevicePacket;
import fab.celular.net.PinResultPacket;
import fab.celular.plataforma.Plataforma;
import fab.celular.store.DeviceStore;
import fab.celular.store.ImageVault;
import fab.celular.store.MediaStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_22;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9209;
import net.minecraft.class_9262;
import net.minecraft.class_9301;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * All members are static, and the private constructor below means the class is never instantiated.
 */
public final class DeviceService {

    /**
     * Each limiter is (window in game ticks, budget). ACOES allows 24 actions per 40 ticks,
     * IMAGENS 96 image requests, VOZ 16 voice calls, QUADROS 20 camera frames per 20 ticks, MAPAS
     * one map per 200 ticks and CANAL 60 per 20 ticks. CARGA charges the payload length in
     * characters: 4 × 1024 × 1024 = 4,194,304 per 1200 ticks.
     */
    private static final Limitador ACOES = new Limitador(40, 24);
    private static final Limitador IMAGENS = new Limitador(40, 96);
    private static final Limitador VOZ = new Limitador(40, 16);
    private static final Limitador QUADROS = new Limitador(20, 20);
    private static final Limitador MAPAS = new Limitador(200, 1);
    private static final Limitador CANAL = new Limitador(20, 60);
    private static final Limitador CARGA = new Limitador(1200, 4 * 1024 * 1024);
    /**
     * Action names are cut to this many characters before lookup, so a route key longer than 32
     * characters could never match.
     */
    private static final int TETO_ACAO = 32;
    /**
     * Contact-list size limit. A number that is already stored can still be saved again when the
     * list is full.
     */
    private static final int TETO_AGENDA = 64;
    private static final String PREFIXO_GRUPO = "chat.group.";

    private DeviceService() {}

    /**
     * A null player gives false. Otherwise each call charges one CANAL unit, whether or not the
     * caller goes on to use the answer.
     */
    public static boolean podeFalar(class_3222 jogador) {
        return jogador != null && CANAL.permite(jogador);
    }

    /**
     * Creates the profile only when it is missing. Unlike registrarNoLogin, it queues no refresh
     * for other players.
     */
    public static void ensureRegistered(class_3222 player) {
        DeviceStore mundo = DeviceStore.get(player.field_13995);
        if (!mundo.hasProfile(player.method_5667())) {
            mundo.getOrCreateProfile(player);
        }
    }

    /**
     * Always goes through getOrCreateProfile, then queues everyone who has this player in their
     * contacts so their views change on the next drain.
     */
    public static void registrarNoLogin(class_3222 player) {
        DeviceStore.get(player.field_13995).getOrCreateProfile(player);
        avisarPresenca(player);
    }

    /**
     * Lists online players other than the owner whose held phone belongs to donoId, using the same
     * hand scan as phoneOwnerInHand. After a PIN change these holders are queued so they get a
     * fresh view that may now be locked.
     */
    private static List<UUID> quemSeguraOAparelho(MinecraftServer servidor, UUID donoId) {
        List<UUID> saida = new ArrayList<>();
        for (class_3222 pl : servidor.method_3760().method_14571()) {
            if (pl.method_5667().equals(donoId)) {
                continue;
            }
            if (donoId.equals(phoneOwnerInHand(pl))) {
                saida.add(pl.method_5667());
            }
        }
        return saida;
    }

    /**
     * Only queues the player. The snapshot goes out on the next drenarSujos pass and is built from
     * whatever phone the player holds at that moment.
     */
    public static void enviarRetratoInicial(class_3222 player) {
        SUJOS.add(player.method_5667());
    }

    /**
     * Queues every id that quemTemNaAgenda returns for this player; the set merges duplicates.
     */
    public static void avisarPresenca(class_3222 quem) {
        SUJOS.addAll(DeviceStore.get(quem.field_13995).perfis().quemTemNaAgenda(quem.method_5667()));
    }


    /**
     * Clears the bot queue under its own lock, then the dirty set, the hand records, the PIN
     * grants and the PIN failure counters.
     */
    public static void shutdown() {
        synchronized (FILA_DE_BOTS) {
            FILA_DE_BOTS.clear();
        }
        SUJOS.clear();
        APARELHO_NA_MAO.clear();
        PINS_ACEITOS.clear();
        ERROS_DE_PIN.clear();
    }

    /**
     * Drops this player's entry in all seven limiters, every unlock grant this player holds on
     * other phones, any pending refresh and the last hand record.
     */
    public static void playerLeft(UUID playerId) {
        ACOES.esquecer(playerId);
        IMAGENS.esquecer(playerId);
        VOZ.esquecer(playerId);
        QUADROS.esquecer(playerId);
        CARGA.esquecer(playerId);
        CANAL.esquecer(playerId);
        MAPAS.esquecer(playerId);
        PINS_ACEITOS.removeIf(par -> par.quemTenta().equals(playerId));
        SUJOS.remove(playerId);
        APARELHO_NA_MAO.remove(playerId);
    }

    /**
     * Opens the caller's own phone by passing the caller's id as the owner.
     */
    public static void openPhone(class_3222 player, class_1268 hand) {
        openPhoneFor(player, hand, player.method_5667());
    }

    public static void openPhoneFor(class_3222 player, class_1268 hand, UUID ownerOverride) {
        // The stack in the given hand must be a phone item; otherwise a translated message is sent
        // and nothing else happens.
        if (!ehCelular(player.method_5998(hand))) {
            player.method_7353(class_2561.method_43471("message.celular.aparelho.sem_item"), true);
            return;
        }
        DeviceStore mundo = DeviceStore.get(player.field_13995);
        // The snapshot goes out before the open packet. When the phone is PIN-locked for this
        // player, it is the stripped view.
        enviarRetrato(player, retratoPermitido(player, mundo, ownerOverride, SearchResult.EMPTY));
        Plataforma.enviarAoJogador(player, new OpenDevicePacket(ownerOverride));
    }

    /**
     * A locked phone gives only the owner's stripped snapshot. If the phone counts as locked but
     * no profile exists for donoId, the full snapshotFor path is used, just as for an unlocked
     * phone. busca reaches only that full snapshot.
     */
    private static DeviceView retratoPermitido(class_3222 quemAbre, DeviceStore mundo, UUID donoId, SearchResult busca) {
        if (trancadoPara(quemAbre, mundo, donoId)) {
            Optional<UserProfile> dono = mundo.profile(donoId);
            if (dono.isPresent()) {
                return trancado(dono.get());
            }
        }
        return mundo.snapshotFor(quemAbre, busca, donoId);
    }

    /**
     * Checked in order. A null owner or the caller's own phone is never locked, and an unlock
     * grant for this (caller, phone) pair or moderator status skips the lock. Otherwise the phone
     * is locked only when the owner's profile exists and has a password.
     */
    private static boolean trancadoPara(class_3222 quemAbre, DeviceStore mundo, UUID donoId) {
        if (donoId == null || quemAbre.method_5667().equals(donoId)) {
            return false;
        }
        if (PINS_ACEITOS.contains(new ParDePin(quemAbre.method_5667(), donoId))) {
            return false;
        }
        if (DeviceStore.ehModerador(quemAbre)) {
            return false;
        }
        return mundo.profile(donoId).map(UserProfile::hasPassword).orElse(false);
    }

    /**
     * Builds the owner's snapshot with true and 0 as the leading arguments, EMPTY for every app
     * section and false at the end. Only profile-level data from the owner remains.
     */
    private static DeviceView trancado(UserProfile dono) {
        return dono.snapshot(
            true, 0,
            SearchResult.EMPTY, MessagesView.EMPTY, SocialView.EMPTY,
            GalleryView.EMPTY, NotesView.EMPTY, LegacyChatView.EMPTY,
            TetrisStats.EMPTY, PaintView.EMPTY, ChessView.EMPTY,
            false
        );
    }

    /**
     * Needs a phone in either hand, and the caller must be requestedOwner or hold that owner's
     * phone. Only then is one ACOES unit charged. A failed request gets no reply at all.
     */
    public static void syncRequested(class_3222 player, UUID requestedOwner) {
        if (!segurandoCelular(player) || !ehODono(player, requestedOwner)) {
            return;
        }
        if (!ACOES.permite(player)) {
            return;
        }
        DeviceStore mundo = DeviceStore.get(player.field_13995);
        enviarRetrato(player, retratoPermitido(player, mundo, requestedOwner, SearchResult.EMPTY));
    }

    /**
     * Sends the text as given. Routes here pass fixed English strings, and in one case a name
     * passed through Wire.cortar.
     */
    public static void notice(class_3222 player, String text) {
        Plataforma.enviarAoJogador(player, new NoticePacket(text));
    }


    /**
     * The gates run in order: phone use, the action budget, then the payload budget. Payload cost
     * is the raw value length before trimming. A 40,000-character value costs 40,000 CARGA units
     * even though higienizar keeps only 30,000 of them.
     */
    public static void handleAction(class_3222 player, UUID ownerId, String action, String value) {
        if (!podeUsarAparelho(player, ownerId)) {
            CelularMod.LOGGER.debug("Action '{}' denied — {} cannot use this phone", action,
                player.method_7334().getName());
            return;
        }
        if (!ACOES.permite(player)) {
            CelularMod.LOGGER.debug("Action '{}' dropped — too many requests from {}", action,
                player.method_7334().getName());
            return;
        }
        if (!CARGA.permite(player, value == null ? 0 : value.length())) {
            CelularMod.LOGGER.debug("Action '{}' dropped — payload too large from {}", action,
                player.method_7334().getName());
            return;
        }

        // Example: the action " Chat.DM.Text\n" becomes "Chat.DM.Text" after higienizar and
        // "chat.dm.text" after lower-casing, which matches a route key.
        String nome = higienizar(action, TETO_ACAO).toLowerCase(Locale.ROOT);
        // The value is cut to 30,000 characters, and the parts are split from this cleaned value.
        // Any newline inside the value is already a space by then.
        Pedido pedido = new Pedido(player, ownerId, higienizar(value, 30000), DeviceStore.get(player.field_13995));

        // Makes sure the caller's profile exists before any route runs, so routes that call
        // meuPerfil or look the caller up find one.
        pedido.meuPerfil();

        // An unknown name falls back to an action that only logs. responder still runs, so the
        // caller still gets a snapshot.
        ROTAS.getOrDefault(nome, p -> CelularMod.LOGGER.debug("Unknown action '{}' from {}", nome, p.jogador.method_7334().getName())).executar(pedido);

        responder(pedido);
    }

    /**
     * The store's method_80 runs when the route set mudou or reached anyone, even if the only
     * player reached was the caller. The caller always gets a snapshot, which carries any lookup
     * result in busca.
     */
    private static void responder(Pedido pedido) {
        if (pedido.mudou || !pedido.alcance.isEmpty()) {
            pedido.mundo.method_80();
        }
        enviarRetrato(pedido.jogador, retratoPermitido(pedido.jogador, pedido.mundo, pedido.donoId, pedido.busca));
        // the caller already got a fresh view; everyone else reached is synced on the next drain
        pedido.alcance.remove(pedido.jogador.method_5667());
        SUJOS.addAll(pedido.alcance);
    }

    /**
     * Per-request context shared by the routes. It holds the caller, the phone owner the request
     * targets, the cleaned value and its parts. It also holds the outputs that responder reads:
     * mudou, the alcance reach set and busca. moderador and perfil are worked out on first use and
     * cached for the rest of the request.
     */
    private static final class Pedido {
        private final class_3222 jogador;
        private final UUID donoId;
        private final String valor;
        private final String[] partes;
        private final DeviceStore mundo;
        private final Set<UUID> alcance = new HashSet<>();
        private SearchResult busca = SearchResult.EMPTY;
        private boolean mudou;
        private Boolean moderador;
        private UserProfile perfil;

        private Pedido(class_3222 jogador, UUID donoId, String valor, DeviceStore mundo) {
            this.jogador = jogador;
            this.donoId = donoId;
            this.valor = valor;
            // The split uses limit -1, so trailing empty fields are kept: "a||" gives "a", "" and
            // "". A blank value gives no parts at all.
            this.partes = valor.isBlank() ? new String[0] : valor.split("\\|", -1);
            this.mundo = mundo;
        }

        private String parte(int indice) {
            // An index out of range reads as the empty string, so routes never check the part
            // count; parte(5) on "x|y" returns "".
            return indice >= 0 && indice < partes.length ? partes[indice] : "";
        }

        private String imagem(String bruto, String origem) {
            // Invalid image data turns into "" before it reaches the vault's referenciar. Valid
            // data and existing vault references pass through imagemAceita unchanged.
            return mundo.cofre().referenciar(DeviceService.imagemAceita(jogador, bruto, origem));
        }

        /**
         * A missing or non-numeric part reads as 0: "abc", "" and "1.5" all give 0, while "-3"
         * gives -3.
         */
        private int inteiro(int indice) {
            try {
                return Integer.parseInt(parte(indice));
            } catch (NumberFormatException naoEhNumero) {
                return 0;
            }
        }

        private UserProfile meuPerfil() {
            if (perfil == null) {
                perfil = mundo.getOrCreateProfile(jogador);
            }
            return perfil;
        }

        private boolean souODono() {
            return jogador.method_5667().equals(donoId);
        }

        private boolean ehModerador() {
            if (moderador == null) {
                // The Boolean wrapper uses null to mean not yet checked, so
                // DeviceStore.ehModerador runs at most once per request.
                moderador = DeviceStore.ehModerador(jogador);
            }
            return moderador;
        }

        /**
         * Only collects ids. Nothing is sent until responder moves them, minus the caller, into
         * SUJOS.
         */
        private void espalhar(Set<UUID> destinos) {
            alcance.addAll(destinos);
        }

        private void espalharNoGrupo(UUID grupoId, Set<UUID> destinos) {
            // When the group action reached nobody, the caller is told they aren't a member only
            // if the group exists and its member list lacks them. An unknown group id gives no
            // notice and reaches no one.
            if (destinos.isEmpty() && mundo.chat().grupo(grupoId)
                    .map(g -> !g.members().contains(jogador.method_5667()))
                    .orElse(false)) {
                notice(jogador, "You're not a member of this group.");
                return;
            }
            espalhar(destinos);
        }

        /**
         * On success, sets mudou and reaches every social subscriber, so all of them refresh after
         * a social change. A false result changes nothing.
         */
        private void mudarEAvisarAssinantes(boolean resultado) {
            if (resultado) {
                mudou = true;
                espalhar(mundo.social().assinantes());
            }
        }

        private void mudarSeEspalhou(Set<UUID> destinos) {
            // An empty reach set counts as failure, and mudou is left as it was.
            if (!destinos.isEmpty()) {
                mudou = true;
                espalhar(destinos);
            }
        }

        private void comUuid(String bruto, Consumer<UUID> bloco) {
            // The block runs only when the text parses as a UUID, so a malformed id makes the
            // route do nothing, with no notice.
            UUID id = paraUuid(bruto);
            if (id != null) {
                bloco.accept(id);
            }
        }

        private boolean comUuidOuFalso(String bruto, Predicate<UUID> bloco) {
            // Malformed ids give false, which lets routes assign the result straight to mudou.
            UUID id = paraUuid(bruto);
            return id != null && bloco.test(id);
        }

        private static UUID paraUuid(String bruto) {
            try {
                return UUID.fromString(bruto);
            } catch (IllegalArgumentException naoEhUuid) {
                return null;
            }
        }
    }

    @FunctionalInterface
    private interface Acao {
        /**
         * A route handler reports back only through the Pedido's fields and through notices.
         */
        void executar(Pedido pedido);
    }

    /**
     * Built once when the class loads. montarRotas returns an unmodifiable copy, so the table
     * can't be changed afterwards.
     */
    private static final Map<String, Acao> ROTAS = montarRotas();

    /**
     * Added around routes by the final loop of montarRotas. A non-owner gets a notice only when
     * avisar is true; otherwise the action is ignored silently.
     */
    private static Acao soNoProprio(Acao acao, boolean avisar) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else if (avisar) {
                notice(p.jogador, "This only works on your own phone.");
            }
        };
    }

    /**
     * Owner-only guard that always tells a non-owner why, with wording about contacts and profile.
     */
    private static Acao soDoDono(Acao acao) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else {
                notice(p.jogador, "Only the phone's owner can change contacts and profile.");
            }
        };
    }

    /**
     * Owner-only guard with wording about Social, used for social routes and for sharing to
     * Social.
     */
    private static Acao soDoDonoSocial(Acao acao) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else {
                notice(p.jogador, "Social actions only work on your own phone.");
            }
        };
    }

    /**
     * Lets a non-owner act on another phone only while it isn't PIN-locked for them, by the same
     * rule the snapshot path uses. A locked phone skips the action without a notice.
     */
    private static Acao doAparelho(Acao acao) {
        return p -> {
            if (!trancadoPara(p.jogador, p.mundo, p.donoId)) {
                acao.executar(p);
            }
        };
    }

    private static Acao comContaSocial(Acao acao) {
        return p -> {
            // Checks the caller's id, not the phone owner's, for a Social handle.
            if (p.mundo.social().apelidoDe(p.jogador.method_5667()) == null) {
                notice(p.jogador, "Create a Social account first.");
            } else {
                acao.executar(p);
            }
        };
    }

    /**
     * Collects distinct UUIDs and skips malformed fields. It stops once teto ids are held, so
     * duplicates and bad fields don't count toward the limit.
     */
    private static Set<UUID> uuidsDe(String[] campos, int teto) {
        Set<UUID> ids = new HashSet<>();
        for (String campo : campos) {
            if (ids.size() >= teto) {
                break;
            }
            try {
                ids.add(UUID.fromString(campo));
            } catch (IllegalArgumentException ignorado) {
            }
        }
        return ids;
    }

    private static SearchResult procurarPorNumero(Pedido p) {
        // Normalizes the whole value before looking it up. A match fills busca for the caller's
        // snapshot; no match gives SearchResult.EMPTY.
        return p.mundo.profileByNumber(Numbers.normalizar(p.valor))
            .map(alvo -> new SearchResult(true, alvo.ownerId(), alvo.ownerName(),
                alvo.phoneNumber(), alvo.profilePhoto()))
            .orElse(SearchResult.EMPTY);
    }

    /**
     * The value is "number|name|photo". The own-number check compares the normalized number with
     * the stored one. The 64-contact limit blocks only numbers not already present. A number with
     * a profile becomes a linked contact, any other an offline contact, and mudou takes that
     * call's result.
     */
    private static void salvarContato(Pedido p) {
        if (p.partes.length == 0) {
            return;
        }
        UserProfile agenda = p.meuPerfil();
        String numero = p.parte(0);
        if (Numbers.normalizar(numero).equals(agenda.phoneNumber())) {
            notice(p.jogador, "That's your own number.");
        } else if (agenda.contacts().size() >= TETO_AGENDA && !agenda.temNumero(numero)) {
            notice(p.jogador, "Contact list is full (" + TETO_AGENDA + ").");
        } else {
            String nome = p.parte(1);
            String foto = p.imagem(p.parte(2), "contacts.add");
            p.mudou = p.mundo
                .profileByNumber(numero)
                .map(dono -> agenda.addContact(dono, nome, foto))
                .orElseGet(() -> agenda.addOfflineContact(numero, nome, foto));
        }
    }

    private static void criarGrupo(Pedido p) {
        // Refused when the store says the caller can't join another group. Otherwise the parts are
        // name, image and a third text field, and the returned set is reached.
        if (!p.mundo.chat().cabeEmMaisUmGrupo(p.jogador.method_5667())) {
            notice(p.jogador, "You're in too many groups — leave one before creating another.");
        } else {
            p.espalhar(p.mundo.chat().criarGrupo(
                p.jogador, p.parte(0), p.imagem(p.parte(1), "chat.group.create"), p.parte(2)));
        }
    }

    private static void publicarStatusDeTexto(Pedido p) {
        // The value is "color|text" or plain text. "-65536|hi" posts "hi" with color -65536, while
        // "hello|world" has no color that parses, so the whole "hello|world" is posted in
        // 0xFFFFFFFF. With three or more parts only the second one becomes the body.
        int cor = 0xFFFFFFFF;
        String corpo = p.valor;
        if (p.partes.length >= 2) {
            try {
                cor = Integer.parseInt(p.parte(0));
                corpo = p.parte(1);
            } catch (NumberFormatException naoEhCor) {
                cor = 0xFFFFFFFF;
                corpo = p.valor;
            }
        }
        p.espalhar(p.mundo.chat().publicarStatus(p.jogador, "text", "", corpo, "", cor));
    }

    /**
     * The value is "number|text". An empty result means nothing was delivered, and the caller is
     * told so. Otherwise the recipients are reached, and a reply is queued if the number belongs
     * to a bot profile.
     */
    private static void mandarTexto(Pedido p) {
        String numero = p.parte(0);
        String corpo = p.parte(1);
        Set<UUID> enviados = p.mundo.chat().enviarPrivado(p.jogador, numero, "text", corpo, "");
        if (enviados.isEmpty()) {
            notice(p.jogador, "Number not found — that contact doesn't have a phone yet.");
        } else {
            p.espalhar(enviados);
            agendarRespostaDeBot(p, numero, corpo);
        }
    }

    /**
     * Takes the photo from the owner's phone (donoId) but sends it as the caller. Returns an empty
     * set when the photo or the number is unknown, or when the number is the caller's own.
     */
    private static Set<UUID> mandarFotoNaConversa(Pedido p, UUID fotoId, String numero) {
        Optional<GalleryPhoto> foto = p.mundo.midia().foto(p.donoId, fotoId);
        Optional<UserProfile> alvo = p.mundo.profileByNumber(numero);
        if (foto.isEmpty() || alvo.isEmpty() || alvo.get().ownerId().equals(p.jogador.method_5667())) {
            return Set.of();
        }
        return p.mundo.chat().enviarPrivado(
            p.jogador, numero, "photo", MediaStore.conteudoDe(foto.get()), foto.get().caption());
    }

    private static boolean publicarFotoNaRede(Pedido p, UUID fotoId) {
        // False when the photo isn't on this phone; otherwise the result of social().publicar.
        return p.mundo.midia().foto(p.donoId, fotoId)
            .map(foto -> p.mundo.social().publicar(
                p.jogador, foto.title(), foto.caption(), foto.pixels()))
            .orElse(false);
    }

    private static Set<UUID> mandarPinturaNaConversa(Pedido p, String numero) {
        // The current canvas is archived into the gallery only after the checks pass. A share that
        // goes ahead therefore adds a gallery photo even if enviarPrivado then reaches nobody.
        Optional<PaintCanvas> tela = p.mundo.midia().telaAtual(p.donoId);
        Optional<UserProfile> alvo = p.mundo.profileByNumber(numero);
        if (tela.isEmpty() || alvo.isEmpty() || alvo.get().ownerId().equals(p.jogador.method_5667())) {
            return Set.of();
        }
        GalleryPhoto foto = p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela.get());
        return p.mundo.chat().enviarPrivado(
            p.jogador, numero, "photo", MediaStore.conteudoDe(foto), "Paint: " + tela.get().title());
    }

    private static boolean publicarPinturaNaRede(Pedido p) {
        // Archives the current canvas and posts the archived photo. Returns false when there is no
        // canvas.
        return p.mundo.midia().telaAtual(p.donoId).map(tela -> {
            GalleryPhoto foto = p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela);
            return p.mundo.social().publicar(
                p.jogador, "Paint", "Made in Paint", MediaStore.conteudoDe(foto));
        }).orElse(false);
    }

    /**
     * Pages are cut every 1024 characters, up to 100 pages, so text beyond 102,400 characters is
     * left out. Example: 2,500 characters give pages of 1024, 1024 and 452. A missing or empty
     * note returns false before any item is built.
     */
    private static boolean virarLivro(Pedido p, UUID notaId) {
        Optional<String> texto = p.mundo.notas().nota(p.donoId, notaId)
            .map(nota -> nota.textoDeLivro());
        if (texto.isEmpty() || texto.get().isEmpty()) {
            return false;
        }
        List<class_9262<String>> paginas = new ArrayList<>();
        String restante = texto.get();
        while (!restante.isEmpty() && paginas.size() < 100) {
            int corte = Math.min(1024, restante.length());
            paginas.add(class_9262.method_57137(restante.substring(0, corte)));
            restante = restante.substring(corte);
        }
        // Each page goes through class_9262.method_57137, and the page list is set on the stack
        // before the player is charged for it.
        class_1799 livro = new class_1799(class_1802.field_8674);
        livro.method_57379(class_9334.field_49653, new class_9301(paginas));
        if (!entregarCobrandoLivro(p.jogador, livro)) {
            return false;
        }
        notice(p.jogador, "Book created");
        return true;
    }

    private static void virarMapa(Pedido p, String base64) {
        class_3222 jogador = p.jogador;
        // MAPAS is charged before decoding, so a malformed payload still uses the one map allowed
        // per 200 ticks. The decoded bytes must number exactly 128 × 128 = 16,384.
        if (base64 == null || base64.isBlank() || !MAPAS.permite(jogador)) {
            return;
        }
        byte[] cores;
        try {
            cores = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException base64Torto) {
            return;
        }
        if (cores.length != 128 * 128) {
            return;
        }
        // A new map id is reserved from the level. A 128 × 128 state is then created at the
        // player's x and z coordinates in the player's dimension.
        class_3218 nivel = jogador.method_51469();
        class_9209 identificador = nivel.method_17889();
        class_22 desenho = class_22.method_32363(jogador.method_23317(), jogador.method_23321(),
            (byte) 0, false, false, nivel.method_27983());
        // Bytes are row-major by z: pixel x=5, z=2 reads index 2 × 128 + 5 = 261. Zero bytes are
        // skipped, so those pixels keep the value they were created with.
        for (int z = 0; z < 128; z++) {
            for (int x = 0; x < 128; x++) {
                byte cor = cores[z * 128 + x];
                if (cor != 0) {
                    desenho.method_32370(x, z, cor);
                }
            }
        }
        // method_32361 makes a new state from the filled one, and that new state, not desenho, is
        // stored under the reserved id and gets method_80.
        class_22 trancado = desenho.method_32361();
        nivel.method_17890(identificador, trancado);
        trancado.method_80();
        // The stack points at the reserved id and is named "Paint: <title>", with method_10978 set
        // to false on its style. The title falls back to "Paint" when there is no current canvas.
        class_1799 mapa = new class_1799(class_1802.field_8204);
        mapa.method_57379(class_9334.field_49646, identificador);
        String titulo = p.mundo.midia().telaAtual(p.donoId).map(PaintCanvas::title).orElse("Paint");
        mapa.method_57379(class_9334.field_49631,
            class_2561.method_43470("Paint: " + titulo).method_27694(estilo -> estilo.method_10978(false)));
        entregar(jogador, mapa);
    }

    /**
     * -1 marks a color that won't parse: "16711680" gives 16711680, "red" gives -1.
     */
    private static int corDaNota(String bruto) {
        try {
            return Integer.parseInt(bruto);
        } catch (NumberFormatException torto) {
            return -1;
        }
    }

    // creative players get the book for free; everyone else spends one plain book
    private static boolean entregarCobrandoLivro(class_3222 jogador, class_1799 livro) {
        class_1661 inventario = jogador.method_31548();
        if (jogador.method_31549().field_7477) {
            if (!inventario.method_7394(livro)) {
                notice(jogador, "Your inventory is full.");
                return false;
            }
            return true;
        }
        // Uses the first stack matching class_1802.field_8529. A stack of exactly one is replaced
        // in place, so no free slot is needed.
        for (int i = 0; i < inventario.method_5439(); i++) {
            class_1799 pilha = inventario.method_5438(i);
            if (!pilha.method_31574(class_1802.field_8529)) {
                continue;
            }
            if (pilha.method_7947() == 1) {
                inventario.method_5447(i, livro);
                return true;
            }
            // A larger stack needs a free slot, and a negative method_7376 result is treated as
            // none. Example: 3 books become 2 and the result goes into the free slot.
            if (inventario.method_7376() < 0) {
                notice(jogador, "Your inventory is full.");
                return false;
            }
            pilha.method_7934(1);
            inventario.method_7394(livro);
            return true;
        }
        notice(jogador, "You need a book to export this note.");
        return false;
    }

    /**
     * Tries the inventory first. When the stack doesn't fit, it goes to method_7328 instead of
     * being discarded.
     */
    private static void entregar(class_3222 jogador, class_1799 item) {
        if (!jogador.method_31548().method_7394(item)) {
            jogador.method_7328(item, false);
        }
    }

    /**
     * Keeps only ASCII digits and needs exactly four. "12-34" becomes "1234" and is accepted,
     * while "12a" gives "12" and "123456" gives six digits, and both are rejected. Null counts as
     * no digits. The profile is touched only on success.
     */
    private static boolean definirPin(UserProfile perfil, String bruto) {
        StringBuilder digitos = new StringBuilder(4);
        for (int i = 0; bruto != null && i < bruto.length(); i++) {
            char c = bruto.charAt(i);
            if (c >= '0' && c <= '9') {
                digitos.append(c);
            }
        }
        if (digitos.length() != 4) {
            return false;
        }
        perfil.setPassword(digitos.toString());
        return true;
    }

    /**
     * Key for unlock grants and lockouts: the player trying the PIN and the owner id of the phone.
     */
    private record ParDePin(UUID quemTenta, UUID aparelho) {}

    /**
     * Grants are held only in memory. Each lets quemTenta see and act on aparelho's phone until
     * the owner sets a new PIN, the trying player leaves or shutdown runs.
     */
    private static final Set<ParDePin> PINS_ACEITOS = new HashSet<>();
    // per pair: {failed attempts, game tick until which attempts are refused}
    private static final Map<ParDePin, long[]> ERROS_DE_PIN = new HashMap<>();
    /**
     * Three wrong PINs start a lockout of 20 × 30 = 600 game ticks.
     */
    private static final int ERROS_ATE_CASTIGO = 3;
    private static final long CASTIGO_EM_TIQUES = 20 * 30L;

    /**
     * During a lockout, an attempt is refused without checking the PIN and doesn't count. Trace:
     * wrong tries at ticks 100, 110 and 1000 bring the count to 3 at tick 1000. The count resets
     * to 0, and attempts before tick 1600 are refused. A correct PIN removes the record and grants
     * access. If the owner has no profile, the attempt counts as wrong.
     */
    private static void conferirPin(Pedido p) {
        ParDePin par = new ParDePin(p.jogador.method_5667(), p.donoId);
        long agora = p.jogador.method_51469().method_8510();
        // The first attempt creates {0, 0}: no failures and no lockout.
        long[] erros = ERROS_DE_PIN.computeIfAbsent(par, qualquer -> new long[]{0, 0});
        if (agora < erros[1]) {
            Plataforma.enviarAoJogador(p.jogador, new PinResultPacket(p.donoId, false));
            return;
        }
        boolean certo = p.mundo.profile(p.donoId).map(perfil -> perfil.verifyPassword(p.valor)).orElse(false);
        if (certo) {
            ERROS_DE_PIN.remove(par);
            PINS_ACEITOS.add(par);
        } else if (++erros[0] >= ERROS_ATE_CASTIGO) {
            erros[0] = 0;
            erros[1] = agora + CASTIGO_EM_TIQUES;
        }
        CelularMod.LOGGER.debug("Unlock attempt by {} on {}'s phone: {}",
            p.jogador.method_7334().getName(), p.donoId, certo);
        Plataforma.enviarAoJogador(p.jogador, new PinResultPacket(p.donoId, certo));
    }

    /**
     * Encoded image text may be at most 500,000 characters, and CallFramePacket.pngCabe checks PNG
     * dimensions against 320.
     */
    private static final int TETO_IMAGEM = 500_000;
    private static final int LADO_IMAGEM = 320;

    /**
     * Accepted, in order: empty (returns ""), an existing vault reference, palette text of 4,096
     * (64 × 64) or 256 characters using only 0-9, a-f and ".", or "PNG:" followed by base64
     * characters within the size limit that also passes pngCabe. Anything else is logged with its
     * origem and length and becomes "".
     */
    private static String imagemAceita(class_3222 jogador, String bruto, String origem) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        if (ImageVault.ehReferencia(bruto)) {
            return bruto;
        }
        boolean paleta = (bruto.length() == 64 * 64 || bruto.length() == 256) && bruto.matches("[0-9a-f.]+");
        boolean png = bruto.startsWith("PNG:")
            && bruto.length() <= TETO_IMAGEM
            && bruto.substring(4).matches("[A-Za-z0-9+/=]+")
            && CallFramePacket.pngCabe(bruto, LADO_IMAGEM);
        if (paleta || png) {
            return bruto;
        }
        CelularMod.LOGGER.warn("{}: malformed image from {} (size={}, png={})",
            origem, jogador.method_7334().getName(), bruto.length(),
            bruto.startsWith("PNG:"));
        return "";
    }

    public static void imagemPedida(class_3222 quem, UUID donoId, UUID imagemId) {
        // An owner in an active call may fetch images without holding a phone; everyone else needs
        // podeUsarAparelho. IMAGENS is charged last, only after the id and access checks pass.
        boolean hudDaChamada = quem.method_5667().equals(donoId)
            && CallCoordinator.emChamada(quem.method_5667());
        if (imagemId == null || !(podeUsarAparelho(quem, donoId) || hudDaChamada) || !IMAGENS.permite(quem)) {
            return;
        }
        DeviceStore mundo = DeviceStore.get(quem.field_13995);
        // A phone locked for this player never sends its images.
        if (trancadoPara(quem, mundo, donoId)) {
            return;
        }
        mundo.cofre().ler(imagemId).ifPresent(png -> {
            // 393,216 bytes is 384 × 1024. A larger blob is logged and not sent.
            if (png.length > 393216) {
                CelularMod.LOGGER.warn("Image {} is {} bytes, above the wire cap — not sent", imagemId, png.length);
                return;
            }
            Plataforma.enviarAoJogador(quem, new ImageBlobPacket(imagemId, png));
        });
    }

    /**
     * The first character lower-cased, or char 0 when there is no text; "Q" gives 'q'.
     */
    private static char promocao(String bruto) {
        return bruto == null || bruto.isEmpty() ? 0 : Character.toLowerCase(bruto.charAt(0));
    }

    public static void tickChess(MinecraftServer server) {
        DeviceStore mundo = DeviceStore.get(server);
        // varrer reports the players affected by chess changes it found. When there are any, the
        // store gets method_80 and they are queued for the next drain.
        Set<UUID> afetados = mundo.xadrez().varrer();
        if (afetados.isEmpty()) {
            return;
        }
        mundo.method_80();
        SUJOS.addAll(afetados);
    }


    /**
     * quando is wall-clock time in milliseconds, not a game tick.
     */
    private record RespostaPendente(long quando, UUID botId, UUID alvoId, String texto) {}

    /**
     * Changed only inside blocks synchronized on the list itself.
     */
    private static final List<RespostaPendente> FILA_DE_BOTS = new ArrayList<>();

    private static void agendarRespostaDeBot(Pedido p, String numero, String texto) {
        // A reply is queued only when the number resolves to a profile that perfis().ehBot flags.
        // The reply is addressed to the caller's own profile.
        p.mundo.profileByNumber(numero)
            .filter(alvo -> p.mundo.perfis().ehBot(alvo.ownerId()))
            .ifPresent(bot -> scheduleBotReply(bot, p.meuPerfil(), texto));
    }

    /**
     * The reply text is chosen now. The delay is 1500 ms plus a random 0 to 2499 ms after
     * truncation to long, so 1.5 s to just under 4 s.
     */
    public static void scheduleBotReply(UserProfile bot, UserProfile sender, String text) {
        String resposta = respostaPara(sender.ownerName(), text);
        long atraso = 1500L + (long) (Math.random() * 2500L);
        synchronized (FILA_DE_BOTS) {
            FILA_DE_BOTS.add(new RespostaPendente(
                System.currentTimeMillis() + atraso, bot.ownerId(), sender.ownerId(), resposta));
        }
    }

    /**
     * Dirty players are drained first, so replies delivered below reach their recipients on the
     * next call. Due entries are moved out under the lock and delivered outside it, using the
     * level time from method_30002. Only a successful delivery touches the store and queues the
     * recipient.
     */
    public static void tickBots(MinecraftServer server) {
        drenarSujos(server);
        if (FILA_DE_BOTS.isEmpty()) {
            return;
        }
        long agora = System.currentTimeMillis();
        List<RespostaPendente> prontas = new ArrayList<>();
        synchronized (FILA_DE_BOTS) {
            FILA_DE_BOTS.removeIf(pendente -> {
                if (pendente.quando() > agora) {
                    return false;
                }
                prontas.add(pendente);
                return true;
            });
        }
        if (prontas.isEmpty()) {
            return;
        }
        DeviceStore mundo = DeviceStore.get(server);
        long tempoDoJogo = server.method_30002().method_8510();
        for (RespostaPendente pendente : prontas) {
            if (mundo.chat().respostaDeBot(pendente.botId(), pendente.alvoId(), pendente.texto(), tempoDoJogo)) {
                mundo.method_80();
                SUJOS.add(pendente.alvoId());
            }
        }
    }

    // the last entry is completed with the sender's name
    private static final String[] RESPOSTAS_SOLTAS = {
        "Got it! Tell me more.", "Cool! Meet you at spawn in a bit.",
        "Noted \ud83d\udcdd", "Nice! Send a photo later.", "Sure thing, "
    };

    /**
     * Rules are tried in order and matched as lower-case substrings. "they" hits the greeting rule
     * through "hey", and "hello?" gets the greeting rather than the question reply. Otherwise
     * floorMod of the original text's hash over 5 gives an index from 0 to 4, even for a negative
     * hash. Index 4 has the name and a period appended, and null text always picks index 0.
     */
    private static String respostaPara(String nomeDeQuemFalou, String texto) {
        String corpo = texto == null ? "" : texto.toLowerCase(Locale.ROOT);
        // A null or blank name is addressed as "friend".
        String tratamento = nomeDeQuemFalou != null && !nomeDeQuemFalou.isBlank() ? nomeDeQuemFalou : "friend";
        if (contemAlgum(corpo, "hello", "hey", "good morning", "good evening", "what's up")) {
            return "Hi, " + tratamento + "! How's it going? \ud83d\ude04";
        }
        if (corpo.contains("?")) {
            return "Good question! Let me think\u2026 I'd say yes. \ud83e\udd14";
        }
        if (contemAlgum(corpo, "cave", "mining", "diamond")) {
            return "Let's go! Bring torches, I'll bring the pickaxes. \u26cf\ufe0f";
        }
        if (contemAlgum(corpo, "thank", "thx")) {
            return "Anytime! \ud83d\ude09";
        }
        if (contemAlgum(corpo, "lol", "haha", "lmao")) {
            return "hahaha \ud83d\ude02";
        }
        int escolha = Math.floorMod(texto == null ? 0 : texto.hashCode(), RESPOSTAS_SOLTAS.length);
        String frase = RESPOSTAS_SOLTAS[escolha];
        return escolha == RESPOSTAS_SOLTAS.length - 1 ? frase + tratamento + "." : frase;
    }

    /**
     * Returns on the first substring that matches; with no pistas the result is false.
     */
    private static boolean contemAlgum(String corpo, String... pistas) {
        for (String pista : pistas) {
            if (corpo.contains(pista)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ids of players who get a fresh snapshot on the next drain.
     */
    private static final Set<UUID> SUJOS = new HashSet<>();
    /**
     * Player id mapped to the phone owner they held at the last drain, or to their own id when
     * they held none.
     */
    private static final Map<UUID, UUID> APARELHO_NA_MAO = new HashMap<>();

    /**
     * First merges contacts the store marks as touched. Then each online player's held-phone owner
     * (their own id when none) is recorded. The player is queued if that owner changed since the
     * last drain, or if they hold someone else's phone whose owner is queued. Example: A holds B's
     * phone and B sends a message, so A is queued too. A player's first record is never a change.
     */
    public static void drenarSujos(MinecraftServer servidor) {
        DeviceStore mundo = DeviceStore.get(servidor);
        SUJOS.addAll(mundo.perfis().drenarAgendasTocadas());
        for (class_3222 pl : servidor.method_3760().method_14571()) {
            UUID dono = phoneOwnerInHand(pl);
            if (dono == null) {
                dono = pl.method_5667();
            }
            UUID antes = APARELHO_NA_MAO.put(pl.method_5667(), dono);
            if (antes != null && !antes.equals(dono)
                || (!dono.equals(pl.method_5667()) && SUJOS.contains(dono))) {
                SUJOS.add(pl.method_5667());
            }
        }
        if (SUJOS.isEmpty()) {
            return;
        }
        // Offline ids are skipped and still cleared. Each snapshot shows the phone the target
        // holds now, not the one that queued them.
        for (UUID alvo : SUJOS) {
            class_3222 destino = servidor.method_3760().method_14602(alvo);
            if (destino != null) {
                enviarRetrato(destino, retratoDoAparelhoNaMao(destino, mundo));
            }
        }
        SUJOS.clear();
    }

    private static DeviceView retratoDoAparelhoNaMao(class_3222 destino, DeviceStore mundo) {
        UUID dono = phoneOwnerInHand(destino);
        // Falls back to the player's own phone when no owned phone is held, and still applies the
        // PIN lock rule.
        return retratoPermitido(destino, mundo, dono == null ? destino.method_5667() : dono, SearchResult.EMPTY);
    }

    private static void enviarRetrato(class_3222 destino, DeviceView retrato) {
        Plataforma.enviarAoJogador(destino, new DeviceSyncPacket(retrato));
    }

    /**
     * Keys are the lower-case action names that handleAction looks up. soDoDono, soDoDonoSocial,
     * doAparelho and comContaSocial wrap single routes here. The final loop adds soNoProprio
     * around the chat, chess, games and share-to-chat routes.
     */
    private static Map<String, Acao> montarRotas() {
        Map<String, Acao> rotas = new HashMap<>();

        rotas.put("profile.status",
            soDoDono(p -> p.mudou = p.meuPerfil().setStatusMessage(p.valor)));
        rotas.put("profile.theme",
            soDoDono(p -> p.mudou = p.meuPerfil().setThemeId(p.valor)));
        rotas.put("profile.photo", soDoDono(p -> {
            // The photo change is passed on through perfis().propagarRetrato, and the players it
            // returns are reached.
            if (p.meuPerfil().setProfilePhoto(p.imagem(p.valor, "profile.photo"))) {
                p.mudou = true;
                p.espalhar(p.mundo.perfis().propagarRetrato(p.meuPerfil()));
            }
        }));

        // No owner check and no change of state: it only fills busca for the caller's snapshot.
        rotas.put("contacts.lookup", p -> p.busca = procurarPorNumero(p));
        rotas.put("contacts.add", soDoDono(DeviceService::salvarContato));
        rotas.put("contacts.remove",
            soDoDono(p -> p.mudou = p.meuPerfil().removeContactByNumber(p.valor)));
        rotas.put("contacts.edit", soDoDono(p -> p.mudou = p.meuPerfil()
            .editContactByNumber(p.parte(0), p.parte(1), p.imagem(p.parte(2), "contacts.edit"))));

        // "dark" in any case passes true to definirTema; any other value passes false.
        rotas.put("chat.theme", (Acao) p -> p.espalhar(p.mundo.chat()
            .definirTema(p.jogador, "dark".equalsIgnoreCase(p.valor))));

        rotas.put("chat.status.text", DeviceService::publicarStatusDeTexto);
        rotas.put("chat.status.photo", (Acao) p -> p.espalhar(p.mundo.chat()
            .publicarStatus(p.jogador, "photo", p.imagem(p.valor, "chat.status.photo"), "", "", 0xFFFFFFFF)));
        rotas.put("chat.status.caption", (Acao) p -> p.espalhar(p.mundo.chat()
            .publicarStatus(p.jogador, "photo_caption", p.imagem(p.parte(0), "chat.status.caption"), "", p.parte(1), 0xFFFFFFFF)));
        rotas.put("chat.status.clear", (Acao) p -> p.espalhar(p.mundo.chat().limparStatus(p.jogador)));
        rotas.put("chat.status.like", (Acao) p -> p.comUuid(p.valor,
            autor -> p.espalhar(p.mundo.chat().curtirStatus(p.jogador, autor))));
        rotas.put("chat.status.view", (Acao) p -> p.comUuid(p.valor,
            autor -> p.espalhar(p.mundo.chat().verStatus(p.jogador, autor))));
        rotas.put("chat.status.reply", (Acao) p -> p.comUuid(p.parte(0),
            autor -> p.espalhar(p.mundo.chat().responderStatus(p.jogador, autor, p.parte(1)))));

        rotas.put("chat.dm.text", DeviceService::mandarTexto);
        // The parts are number, image and caption.
        rotas.put("chat.dm.photo", (Acao) p -> p.espalhar(
            p.mundo.chat().enviarPrivado(p.jogador, p.parte(0), "photo",
                p.imagem(p.parte(1), "chat.dm.photo"), p.parte(2))));
        rotas.put("chat.dm.location", (Acao) p -> p.espalhar(
            p.mundo.chat().enviarLocalizacao(p.jogador, p.parte(0), p.parte(1))));
        rotas.put("chat.dm.edit", (Acao) p -> p.comUuid(p.parte(1),
            msg -> p.espalhar(p.mundo.chat().editarPrivado(p.jogador,
                p.parte(0), msg, p.parte(2)))));
        rotas.put("chat.dm.delete", (Acao) p -> p.comUuid(p.parte(1),
            msg -> p.espalhar(p.mundo.chat().apagarPrivado(p.jogador,
                p.parte(0), msg, p.ehModerador()))));
        rotas.put("chat.dm.react", (Acao) p -> p.comUuid(p.parte(1),
            msg -> p.espalhar(p.mundo.chat().reagirPrivado(p.jogador,
                p.parte(0), msg, p.parte(2)))));
        rotas.put("chat.dm.read",
            (Acao) p -> p.espalhar(p.mundo.chat().lerPrivado(p.jogador, p.valor)));
        rotas.put("chat.dm.forward", (Acao) p -> p.comUuid(p.parte(1),
            msg -> p.espalhar(p.mundo.chat()
                .encaminharPrivado(p.jogador, p.parte(0), msg))));
        // The only "chat." route the final loop leaves unwrapped. It changes the history window on
        // the owner's phone, not the caller's, and neither sets mudou nor reaches anyone.
        rotas.put("chat.history",
            (Acao) p -> p.mundo.chat().definirJanela(p.donoId, p.parte(0), p.inteiro(1)));

        rotas.put("chat.group.create", DeviceService::criarGrupo);
        rotas.put("chat.group.text", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarGrupo(p.jogador, grupo, "text", p.parte(1), ""))));
        rotas.put("chat.group.photo", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarGrupo(
                    p.jogador, grupo, "photo", p.imagem(p.parte(1), "chat.group.photo"), p.parte(2)))));
        rotas.put("chat.group.location", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarLocalizacaoGrupo(p.jogador, grupo, p.parte(1)))));
        rotas.put("chat.group.forward", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.comUuid(p.parte(1),
                msg -> p.espalharNoGrupo(grupo,
                    p.mundo.chat().encaminharGrupo(p.jogador, grupo, msg)))));
        rotas.put("chat.group.leave", (Acao) p -> p.comUuid(p.valor,
            grupo -> p.espalhar(p.mundo.chat().sairDoGrupo(p.jogador, grupo))));
        rotas.put("chat.group.edit", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().editarMensagemGrupo(p.jogador, grupo, msg, p.parte(2))))));
        rotas.put("chat.group.delete", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().apagarMensagemGrupo(
                    p.jogador, grupo, msg, p.ehModerador())))));
        rotas.put("chat.group.react", (Acao) p -> p.comUuid(p.parte(0),
            grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().reagirMensagemGrupo(
                    p.jogador, grupo, msg, p.parte(2))))));
        rotas.put("chat.group.read", (Acao) p -> p.comUuid(p.valor,
            grupo -> p.espalhar(p.mundo.chat().lerGrupo(p.jogador, grupo))));
        // The six group admin operations share one handler. op maps "rename" to "name" and
        // "photo_set" to "photo", and only "photo" treats the second part as an image. For "add",
        // a resolved invitee who can't join another group is refused with a notice; an invitee
        // that doesn't resolve still goes to administrarGrupo.
        for (String operacao : new String[] {"rename", "photo_set", "add", "remove", "promote", "demote"}) {
            rotas.put("chat.group." + operacao, p -> p.comUuid(p.parte(0), grupo -> {
                if ("add".equals(op(operacao))) {
                    Optional<UserProfile> convidado = p.mundo.perfis().resolver(p.parte(1));
                    if (convidado.isPresent()
                        && !p.mundo.chat().cabeEmMaisUmGrupo(convidado.get().ownerId())) {
                        notice(p.jogador, Wire.cortar(convidado.get().ownerName(), 32) + " is in too many groups.");
                        return;
                    }
                }
                p.espalhar(p.mundo.chat().administrarGrupo(p.jogador, grupo,
                    op(operacao), "photo".equals(op(operacao)) ? p.imagem(p.parte(1), "chat.group.photo_set") : p.parte(1)
                ));
            }));
        }

        // The parts are the requested handle, an image and a third text field. When the account is
        // created but the stored handle differs, ignoring case, from the cleaned request, the
        // caller is told the handle they got. A blank request counts as the player's profile name.
        rotas.put("social.account", soDoDonoSocial(p -> {
            boolean criada = p.mundo.social().criarConta(p.jogador, p.parte(0),
                p.imagem(p.parte(1), "social.account"), p.parte(2));
            p.mudarEAvisarAssinantes(criada);
            String pedido = p.parte(0).isBlank()
                ? p.jogador.method_7334().getName() : p.parte(0);
            String handle = p.mundo.social().apelidoDe(p.jogador.method_5667());
            if (criada && handle != null
                && !handle.equalsIgnoreCase(SocialProfile.cleanUsername(pedido))) {
                notice(p.jogador, "Handle taken — you are @" + handle);
            }
        }));
        rotas.put("social.profile.edit", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.mundo.social().editarPerfil(
            p.jogador, p.parte(0), p.imagem(p.parte(1), "social.profile.edit")))));
        rotas.put("social.post", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.mundo.social().publicar(
            p.jogador, p.parte(0), p.parte(1), p.imagem(p.parte(2), "social.post")))));
        rotas.put("social.post.delete", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(
            p.valor, post -> p.mundo.social().apagarPublicacao(p.jogador, post, p.ehModerador())))));
        rotas.put("social.like", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(
            p.valor, post -> p.mundo.social().curtir(p.jogador, post)))));
        rotas.put("social.unlike", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(
            p.valor, post -> p.mundo.social().descurtir(p.jogador, post)))));
        rotas.put("social.repost", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(
            p.valor, post -> p.mundo.social().repostar(p.jogador, post)))));
        rotas.put("social.comment", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.parte(0),
            post -> p.mundo.social().comentar(p.jogador, post, p.parte(1))))));
        rotas.put("social.follow", soDoDonoSocial(p -> p.mudarSeEspalhou(
            p.mundo.social().seguir(p.jogador, p.valor))));
        // The parts are handle and text. The no-account notice appears only when nothing was
        // reached and the text wasn't blank.
        rotas.put("social.dm", soDoDonoSocial(p -> {
            Set<UUID> lados = p.mundo.social().enviarDm(p.jogador, p.parte(0), p.parte(1));
            if (lados.isEmpty() && !p.parte(1).isBlank()) {
                notice(p.jogador, "No Social account with that @handle.");
            }
            p.mudarSeEspalhou(lados);
        }));

        // The photo is stored on the owner's phone (donoId) and the caller is passed along. Parts
        // 0 and 1 are text fields and part 2 is the image.
        rotas.put("camera.shot", doAparelho(p -> p.mudou = p.mundo.midia().fotografar(
            p.donoId, p.jogador, p.parte(0), p.parte(1), p.imagem(p.parte(2), "camera.shot"))));
        rotas.put("gallery.organize", doAparelho(p -> p.mudou = p.comUuidOuFalso(
            p.parte(0), foto -> p.mundo.midia().organizar(
                p.donoId, foto, p.parte(1), p.parte(2), p.parte(3)))));
        rotas.put("gallery.delete", doAparelho(p -> p.mudou = p.comUuidOuFalso(p.valor,
            foto -> p.mundo.midia().apagarFoto(p.donoId, foto))));
        // Each request handles at most 64 valid ids, taken from every "|"-separated part.
        rotas.put("gallery.delete.many", doAparelho(p -> p.mudou = p.mundo.midia()
            .apagarFotos(p.donoId, uuidsDe(p.partes, 64))));

        rotas.put("gallery.share.chat", doAparelho(p -> p.comUuid(p.parte(0),
            foto -> p.espalhar(mandarFotoNaConversa(p, foto, p.parte(1))))));
        // Ownership is checked before the Social account. The notice reads mudou, which only the
        // posting call sets.
        rotas.put("gallery.share.social", soDoDonoSocial(comContaSocial(p -> {
            p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                foto -> publicarFotoNaRede(p, foto)));
            notice(p.jogador, p.mudou ? "Photo posted to Social" : "Couldn't post that photo.");
        })));

        // Parts 0 to 3 are text fields, part 4 is a color (-1 when it won't parse) and part 5 is
        // "1" for a flag. The level's current time is stored with the note.
        rotas.put("notes.create", doAparelho(p -> {
            if (p.mundo.notas().cheio(p.donoId)) {
                notice(p.jogador, "Notebook full (64 notes). Delete one first.");
            } else {
                p.mudou = p.mundo.notas().criar(p.donoId, p.parte(0), p.parte(1), p.parte(2),
                    p.parte(3), corDaNota(p.parte(4)), "1".equals(p.parte(5)),
                    p.jogador.method_51469().method_8510());
            }
        }));
        rotas.put("notes.edit", doAparelho(p -> p.mudou = p.comUuidOuFalso(p.parte(0),
            nota -> p.mundo.notas().editar(p.donoId, nota, p.parte(1), p.parte(2), p.parte(3),
                p.parte(4), corDaNota(p.parte(5)), "1".equals(p.parte(6)),
                p.jogador.method_51469().method_8510()))));
        rotas.put("notes.delete", doAparelho(p -> p.mudou = p.comUuidOuFalso(
            p.valor, nota -> p.mundo.notas().apagar(p.donoId, nota))));
        // mudou is true only when the book was handed over.
        rotas.put("notes.book", doAparelho(p -> p.mudou = p.comUuidOuFalso(
            p.valor, nota -> virarLivro(p, nota))));

        rotas.put("paint.save", doAparelho(p -> p.mudou = p.mundo.midia().salvarTela(
            p.donoId, p.jogador, p.parte(0), p.imagem(p.parte(1), "paint.save"))));
        // mudou reports whether archiving the current canvas returned a photo; with no canvas it
        // is false.
        rotas.put("paint.export", doAparelho(p -> p.mudou = p.mundo.midia().telaAtual(p.donoId)
            .map(tela -> p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela) != null)
            .orElse(false)));
        // Doesn't set mudou. The map goes into the level and the inventory, not into the store.
        rotas.put("paint.frame", doAparelho(p -> virarMapa(p, p.valor)));
        rotas.put("paint.share.chat", doAparelho(p -> p.espalhar(
            mandarPinturaNaConversa(p, p.valor))));
        rotas.put("paint.share.social", soDoDonoSocial(comContaSocial(p -> {
            p.mudarEAvisarAssinantes(publicarPinturaNaRede(p));
            notice(p.jogador, p.mudou ? "Posted to Social" : "Nothing to post yet.");
        })));

        // Two integers, each 0 when missing or malformed. The final loop later makes this
        // owner-only.
        rotas.put("games.tetris.score", (Acao) p -> p.mudou = p.mundo.registrarPartida(
            p.jogador, p.inteiro(0), p.inteiro(1)));

        rotas.put("chess.challenge", (Acao) p -> p.mudarSeEspalhou(p.mundo.xadrez()
            .desafiar(p.jogador, p.parte(0), p.inteiro(1))));
        rotas.put("chess.accept", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().aceitar(p.jogador, jogo))));
        rotas.put("chess.decline", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().recusar(p.jogador, jogo))));
        // The parts are game id, two integers and an optional promotion letter.
        rotas.put("chess.move", (Acao) p -> p.comUuid(p.parte(0), jogo -> p.mudarSeEspalhou(
            p.mundo.xadrez().mover(p.jogador, jogo, p.inteiro(1), p.inteiro(2), promocao(p.parte(3))))));
        rotas.put("chess.resign", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().desistir(p.jogador, jogo))));
        rotas.put("chess.draw.offer", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().oferecerEmpate(p.jogador, jogo))));
        rotas.put("chess.draw.accept", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().aceitarEmpate(p.jogador, jogo))));
        rotas.put("chess.rematch", (Acao) p -> p.comUuid(p.valor,
            jogo -> p.mudarSeEspalhou(p.mundo.xadrez().revanche(p.jogador, jogo))));

        // Only the owner may set a PIN. On success, grant holders who are online are sent a failed
        // PinResult and all of them are queued. Other players holding this phone are then queued
        // as well, so they get the locked view. An invalid PIN changes nothing.
        rotas.put("lock.pin.set", (Acao) p -> {
            if (p.souODono()) {
                p.mudou = definirPin(p.meuPerfil(), p.valor);
                if (p.mudou) {
                    // a new PIN revokes every unlock previously granted on this phone
                    var iterador = PINS_ACEITOS.iterator();
                    while (iterador.hasNext()) {
                        ParDePin par = iterador.next();
                        if (par.aparelho().equals(p.donoId)) {
                            iterador.remove();
                            class_3222 quem = p.jogador.field_13995.method_3760()
                                .method_14602(par.quemTenta());
                            if (quem != null) {
                                Plataforma.enviarAoJogador(quem, new PinResultPacket(p.donoId, false));
                            }
                            SUJOS.add(par.quemTenta());
                        }
                    }
                }
                if (p.mudou) {
                    SUJOS.addAll(quemSeguraOAparelho(p.jogador.field_13995, p.donoId));
                }
            }
        });
        rotas.put("lock.pin.clear", (Acao) p -> {
            // Clearing sets an empty password and counts as a change only when a password was set.
            // Existing grants are kept.
            if (p.souODono() && p.meuPerfil().hasPassword()) {
                p.meuPerfil().setPassword("");
                p.mudou = true;
            }
        });
        // Not wrapped, so anyone who passes podeUsarAparelho can try the PIN of the phone they
        // hold.
        rotas.put("lock.open", DeviceService::conferirPin);

        // A non-moderator is ignored without a log entry, unlike in the other moderator routes.
        rotas.put("mod.post.delete", p -> {
            if (p.ehModerador()) {
                p.mudarEAvisarAssinantes(p.comUuidOuFalso(
                    p.valor, post -> p.mundo.social().arrancarPublicacao(post)));
            }
        });
        rotas.put("mod.group.delete", p -> p.comUuid(p.valor, grupo -> {
            if (!p.ehModerador()) {
                CelularMod.LOGGER.warn("Group removal denied — {} is not a moderator",
                    p.jogador.method_7334().getName());
                return;
            }
            // Members are read before the group is dissolved, while the group still exists.
            Set<UUID> afetados = p.mundo.chat().membros(grupo);
            if (p.mundo.chat().dissolverGrupo(grupo)) {
                p.mudou = true;
                p.espalhar(afetados);
            }
        }));
        rotas.put("mod.dm.delete", p -> p.comUuid(p.valor, msg -> {
            if (!p.ehModerador()) {
                CelularMod.LOGGER.warn("Message removal denied — {} is not a moderator",
                    p.jogador.method_7334().getName());
                return;
            }
            // The removal call returns the players to reach.
            p.espalhar(p.mundo.chat().apagarPrivadoComoModerador(msg));
        }));
        rotas.put("mod.message.delete", p -> p.comUuid(p.parte(0), grupo ->
            p.comUuid(p.parte(1), msg -> {
                if (!p.ehModerador()) {
                    CelularMod.LOGGER.warn("Message removal denied — {} is not a moderator",
                        p.jogador.method_7334().getName());
                    return;
                }
                // Members are read before the message is removed, and are reached only if the
                // removal succeeds.
                Set<UUID> afetados = p.mundo.chat().membros(grupo);
                if (p.mundo.chat().arrancarMensagem(grupo, msg)) {
                    p.mudou = true;
                    p.espalhar(afetados);
                }
            })));

        // chat, games and sharing only act on the caller's own phone; reads and views fail silently
        for (Map.Entry<String, Acao> rota : rotas.entrySet()) {
            String nome = rota.getKey();
            // Example: "chat.group.read" becomes owner-only with no notice, and "chess.move"
            // owner-only with a notice. "gallery.share.chat" gets soNoProprio outside its
            // doAparelho layer. setValue through the entry set leaves the keys unchanged during
            // iteration.
            if (!nome.equals("chat.history")
                && (nome.startsWith("chat.")
                    || nome.startsWith("chess.")
                    || nome.startsWith("games.")
                    || nome.endsWith(".share.chat"))) {
                Acao interna = rota.getValue();
                rota.setValue(soNoProprio(interna,
                    !nome.endsWith(".read") && !nome.endsWith(".view")));
            }
        }

        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(rotas);
    }

    private static String op(String operacao) {
        return switch (operacao) {
            case "rename" -> "name";
            case "photo_set" -> "photo";
            default -> operacao;
        };
    }

    /**
     * Needs a phone in either hand, then accepts either the caller's own id or the owner of the
     * held phone. Example: A holding B's phone may act with ownerId B, or with A's own id.
     */
    public static boolean podeUsarAparelho(class_3222 player, UUID ownerId) {
        if (!segurandoCelular(player)) {
            return false;
        }
        return player.method_5667().equals(ownerId) || donoDoCelularNaMao(player, ownerId);
    }

    public static UUID phoneOwnerInHand(class_3222 player) {
        // Checks the hands in class_1268 order and returns the first phone's stored owner. A phone
        // with no owner is skipped, so an owned phone in the other hand still counts.
        for (class_1268 mao : class_1268.values()) {
            class_1799 item = player.method_5998(mao);
            if (item.method_7909() instanceof CelularItem) {
                UUID dono = CelularItem.readOwner(item);
                if (dono != null) {
                    return dono;
                }
            }
        }
        return null;
    }

    public static boolean canSendVoicePacket(class_3222 player, UUID ownerId) {
        // Ownership is checked before the VOZ budget, so a refused player isn't charged.
        return podeUsarAparelho(player, ownerId) && VOZ.permite(player);
    }

    public static boolean canManageActiveCall(class_3222 player, UUID ownerId) {
        // Here the budget is charged first, so even a refused call uses a VOZ unit, and no phone
        // needs to be held.
        return VOZ.permite(player) && ehODono(player, ownerId);
    }


    public static boolean canSendCameraFrame(class_3222 player, UUID ownerId) {
        // QUADROS is charged before the owner check, so refused frames also use budget.
        return QUADROS.permite(player) && ehODono(player, ownerId);
    }

    private static boolean ehODono(class_3222 jogador, UUID ownerId) {
        // The same identity test as podeUsarAparelho, without needing a phone in hand.
        return jogador.method_5667().equals(ownerId) || donoDoCelularNaMao(jogador, ownerId);
    }

    private static boolean donoDoCelularNaMao(class_3222 jogador, UUID ownerId) {
        UUID dono = phoneOwnerInHand(jogador);
        return dono != null && dono.equals(ownerId);
    }

    private static boolean segurandoCelular(class_3222 jogador) {
        return ehCelular(jogador.method_6047())
            || ehCelular(jogador.method_6079());
    }

    private static boolean ehCelular(class_1799 item) {
        return item.method_7909() instanceof CelularItem;
    }

    /**
     * Replaces newline, carriage return and the section sign with spaces, trims, then cuts to teto
     * characters. Example: "  hi\n§there " becomes "hi  there", 9 characters. Null gives "".
     */
    private static String higienizar(String bruto, int teto) {
        if (bruto == null) {
            return "";
        }
        String limpo = bruto
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\u00A7', ' ')
            .trim();
        return limpo.length() <= teto ? limpo : limpo.substring(0, teto);
    }

    // per-player budget of "teto" cost units within a window of "janela" game ticks
    private static final class Limitador {

        /**
         * Length of a window in game ticks.
         */
        private final int janela;
        /**
         * Cost units allowed per window.
         */
        private final int teto;
        /**
         * Per player: {tick the current window started, units spent in it}.
         */
        private final Map<UUID, long[]> marcas = new HashMap<>();

        private Limitador(int janela, int teto) {
            this.janela = janela;
            this.teto = teto;
        }

        private boolean permite(class_3222 jogador) {
            // Each plain call costs one unit.
            return permite(jogador, 1);
        }

        /**
         * A window resets only when more than janela ticks have passed since it began. With janela
         * 40 starting at tick 100, calls through tick 140 share the budget and tick 141 starts a
         * new one. The cost is added even when a call is refused. Once ACOES has spent 24, the
         * 25th call and all later ones in that window are refused.
         */
        private boolean permite(class_3222 jogador, long custo) {
            long agora = jogador.method_51469().method_8510();
            long[] marca = marcas.computeIfAbsent(
                jogador.method_5667(), qualquer -> new long[] {agora, 0});
            if (agora - marca[0] > janela) {
                marca[0] = agora;
                marca[1] = 0;
            }
            marca[1] += custo;
            return marca[1] <= teto;
        }

        /**
         * The next call from this player starts a new window at zero.
         */
        private void esquecer(UUID jogadorId) {
            marcas.remove(jogadorId);
        }
    }
}
