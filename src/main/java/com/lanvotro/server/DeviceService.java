package com.lanvotro.server;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.CallCoordinator;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.Numbers;
import com.lanvotro.data.SearchResult;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.Wire;
import com.lanvotro.data.chat.MessagesView;
import com.lanvotro.data.gallery.GalleryPhoto;
import com.lanvotro.data.gallery.GalleryView;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.games.chess.ChessView;
import com.lanvotro.data.legacychat.LegacyChatView;
import com.lanvotro.data.notes.NotesView;
import com.lanvotro.data.paint.PaintCanvas;
import com.lanvotro.data.paint.PaintView;
import com.lanvotro.data.social.SocialProfile;
import com.lanvotro.data.social.SocialView;
import com.lanvotro.item.CelularItem;
import com.lanvotro.net.CallFramePacket;
import com.lanvotro.net.DeviceSyncPacket;
import com.lanvotro.net.ImageBlobPacket;
import com.lanvotro.net.NoticePacket;
import com.lanvotro.net.OpenDevicePacket;
import com.lanvotro.net.PinResultPacket;
import com.lanvotro.plataforma.Plataforma;
import com.lanvotro.store.DeviceStore;
import com.lanvotro.store.ImageVault;
import com.lanvotro.store.MediaStore;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class DeviceService {

    /** Phone actions per player: 24 per 40 ticks. */
    private static final Limitador ACOES = new Limitador(40, 24);
    /** Image blob requests get their own budget: 96 per 40 ticks. */
    private static final Limitador IMAGENS = new Limitador(40, 96);
    /** Voice packets per player: 16 per 40 ticks. */
    private static final Limitador VOZ = new Limitador(40, 16);
    /** Camera frames per player: 20 per 20 ticks. */
    private static final Limitador QUADROS = new Limitador(20, 20);

    /**
     * Filled-map (Paint → in-world frame) requests: each allocates a free map id,
     * so a player gets one per 200 ticks.
     */
    private static final Limitador MAPAS = new Limitador(200, 1);
    /** Budget checked by {@link #podeFalar}: 60 per 20 ticks. */
    private static final Limitador CANAL = new Limitador(20, 60);
    /**
     * Byte budget for action payloads: 4 MiB per 1200 ticks. The per-field caps in
     * {@link #higienizar} bound each field; this bounds them all at once.
     */
    private static final Limitador CARGA = new Limitador(1200, 4 * 1024 * 1024);

    private static final int TETO_ACAO = 32;
    private static final int TETO_AGENDA = 64;

    /**
     * Must match the group route names built in montarRotas.
     */
    private static final String PREFIXO_GRUPO = "chat.group.";

    private static final Map<String, Acao> ROTAS = montarRotas();

    private DeviceService() {
    }

    /** Rate check on the {@link #CANAL} budget; a null player is refused. */
    public static boolean podeFalar(final ServerPlayer jogador) {
        return jogador != null && CANAL.permite(jogador);
    }

    public static void ensureRegistered(final ServerPlayer player) {
        final DeviceStore mundo = DeviceStore.get(player.server);
        if (!mundo.hasProfile(player.getUUID())) {
            mundo.getOrCreateProfile(player);
        }
    }

    /**
     * Ensures the profile exists and marks whoever has this player in their contacts for a
     * fresh snapshot.
     */
    public static void registrarNoLogin(final ServerPlayer player) {
        DeviceStore.get(player.server).getOrCreateProfile(player);
        avisarPresenca(player);
    }

    /** Outros jogadores online que seguram agora o aparelho de {@code donoId}. */
    private static List<UUID> quemSeguraOAparelho(final MinecraftServer servidor, final UUID donoId) {
        final List<UUID> saida = new ArrayList<>();
        for (final ServerPlayer pl : servidor.getPlayerList().getPlayers()) {
            if (!pl.getUUID().equals(donoId) && donoId.equals(phoneOwnerInHand(pl))) {
                saida.add(pl.getUUID());
            }
        }
        return saida;
    }

    /** Marca o próprio jogador para receber o retrato na próxima drenagem. */
    public static void enviarRetratoInicial(final ServerPlayer player) {
        SUJOS.add(player.getUUID());
    }

    /** Presença: quem tem este jogador na agenda ganha um retrato novo na próxima drenagem. */
    public static void avisarPresenca(final ServerPlayer quem) {
        SUJOS.addAll(DeviceStore.get(quem.server).perfis().quemTemNaAgenda(quem.getUUID()));
    }

    /** Logout: the store keeps everything; only the ephemeral caches leave. */
    public static void playerLeft(final UUID playerId) {
        ACOES.esquecer(playerId);
        IMAGENS.esquecer(playerId);
        VOZ.esquecer(playerId);
        QUADROS.esquecer(playerId);
        CARGA.esquecer(playerId);
        CANAL.esquecer(playerId);
        MAPAS.esquecer(playerId);
        // Session unlocks are dropped on logout, so the PIN must be entered again after rejoining.
        // ERROS_DE_PIN is kept, so a lockout survives a relog.
        PINS_ACEITOS.removeIf(par -> par.quemTenta().equals(playerId));
        SUJOS.remove(playerId);
        APARELHO_NA_MAO.remove(playerId);
    }

    /** Server stop: drops the pending bot replies and all session-only state. */
    public static void shutdown() {
        // The bot queue is locked because scheduleBotReply is public and locks it too.
        synchronized (FILA_DE_BOTS) {
            FILA_DE_BOTS.clear();
        }
        SUJOS.clear();
        APARELHO_NA_MAO.clear();
        PINS_ACEITOS.clear();
        ERROS_DE_PIN.clear();
    }

    public static void openPhone(final ServerPlayer player, final InteractionHand hand) {
        openPhoneFor(player, hand, player.getUUID());
    }

    /**
     * Opens the phone in {@code hand} showing {@code ownerOverride}'s device. The item must be in
     * that hand. A PIN-locked device opens locked to anyone but its owner, players who entered
     * the PIN this session, and moderators.
     */
    public static void openPhoneFor(final ServerPlayer player, final InteractionHand hand,
                                    final UUID ownerOverride) {
        if (!ehCelular(player.getItemInHand(hand))) {
            player.displayClientMessage(
                    Component.translatable("message.celular.aparelho.sem_item"), true);
            return;
        }

        final DeviceStore mundo = DeviceStore.get(player.server);
        // The snapshot goes out before the open packet, through the same lock gate as every other.
        enviarRetrato(player, retratoPermitido(player, mundo, ownerOverride, SearchResult.EMPTY));
        Plataforma.enviarAoJogador(player, new OpenDevicePacket(ownerOverride));
    }

    /**
     * The snapshot a player is allowed to read of device {@code donoId}: the real one unless it is
     * PIN-locked against them — then only the locked view. Every snapshot sent about a device
     * passes through here.
     */
    private static DeviceView retratoPermitido(final ServerPlayer quemAbre,
                                               final DeviceStore mundo, final UUID donoId,
                                               final SearchResult busca) {
        // An unknown owner has no profile to lock with, so the request falls through to the
        // ordinary snapshot.
        if (trancadoPara(quemAbre, mundo, donoId)) {
            final Optional<UserProfile> dono = mundo.profile(donoId);
            if (dono.isPresent()) {
                return trancado(dono.get());
            }
        }
        return mundo.snapshotFor(quemAbre, busca, donoId);
    }

    /**
     * Is {@code donoId}'s device locked to {@code quemAbre}? The owner, anyone who entered the PIN
     * this session, and moderators always read the real device.
     */
    private static boolean trancadoPara(final ServerPlayer quemAbre, final DeviceStore mundo,
                                        final UUID donoId) {
        // A null owner counts as unlocked. Owner, session-unlocked pairs and moderators are
        // checked before the profile lookup, so those cases cost no lookup.
        if (donoId == null || quemAbre.getUUID().equals(donoId)
                || PINS_ACEITOS.contains(new ParDePin(quemAbre.getUUID(), donoId))
                || DeviceStore.ehModerador(quemAbre)) {
            return false;
        }
        // Only a profile with a PIN set locks; a missing profile does not.
        return mundo.profile(donoId).map(UserProfile::hasPassword).orElse(false);
    }

    /** The locked view of a device: the owner's identity, with every private list empty. */
    private static DeviceView trancado(final UserProfile dono) {
        // The true flag and the empty views give the locked shape: identity only, no private
        // lists.
        return dono.snapshot(true, 0, SearchResult.EMPTY, MessagesView.EMPTY, SocialView.EMPTY,
                GalleryView.EMPTY, NotesView.EMPTY, LegacyChatView.EMPTY, TetrisStats.EMPTY,
                PaintView.EMPTY, ChessView.EMPTY, false);
    }

    public static void syncRequested(final ServerPlayer player, final UUID requestedOwner) {
        // Only whoever holds a phone and owns (or holds) the requested device gets its snapshot,
        // and the request is rate-checked.
        if (!segurandoCelular(player)
                || !ehODono(player, requestedOwner)
                || !ACOES.permite(player)) {
            return;
        }

        final DeviceStore mundo = DeviceStore.get(player.server);
        enviarRetrato(player, retratoPermitido(player, mundo, requestedOwner, SearchResult.EMPTY));
    }

    public static void notice(final ServerPlayer player, final String text) {
        Plataforma.enviarAoJogador(player, new NoticePacket(text));
    }

    public static void handleAction(final ServerPlayer player, final UUID ownerId, final String action,
                                    final String value) {
        // Access is checked before the rate budgets, so a denied player spends neither ACOES nor
        // CARGA.
        if (!podeUsarAparelho(player, ownerId)) {
            CelularMod.LOGGER.debug("Action '{}' denied — {} cannot use this phone",
                    action, player.getGameProfile().getName());
            return;
        }
        if (!ACOES.permite(player)) {
            CelularMod.LOGGER.debug("Action '{}' dropped — too many requests from {}",
                    action, player.getGameProfile().getName());
            return;
        }
        // Cost is the raw length in characters before trimming and capping, so oversized payloads
        // still use up the byte budget.
        if (!CARGA.permite(player, value == null ? 0L : value.length())) {
            CelularMod.LOGGER.debug("Action '{}' dropped — payload too large from {}",
                    action, player.getGameProfile().getName());
            return;
        }

        // The action name is capped at 32 characters and lower-cased with Locale.ROOT so route
        // lookup does not depend on the server locale.
        final String nome = higienizar(action, TETO_ACAO).toLowerCase(Locale.ROOT);

        // The payload is capped at 30000 characters after newlines, carriage returns and section
        // signs become spaces.
        final Pedido pedido = new Pedido(player, ownerId, higienizar(value, 30_000),
                DeviceStore.get(player.server));
        // Resolves (or creates) the caller's profile before any handler runs.
        pedido.meuPerfil();

        final Acao tratador = ROTAS.get(nome);
        if (tratador == null) {
            CelularMod.LOGGER.debug("Unknown action '{}' from {}", nome, player.getGameProfile().getName());
        } else {
            tratador.executar(pedido);
        }

        // Runs for unknown actions too, so the caller always gets a fresh snapshot back.
        responder(pedido);
    }

    /** Persists what changed, answers the caller and marks everyone else affected. */
    private static void responder(final Pedido pedido) {
        // Any affected recipient also counts as a change worth saving, even when the handler left
        // mudou false.
        if (pedido.mudou || !pedido.alcance.isEmpty()) {
            pedido.mundo.setDirty();
        }
        enviarRetrato(pedido.jogador,
                retratoPermitido(pedido.jogador, pedido.mundo, pedido.donoId, pedido.busca));

        for (final UUID destino : pedido.alcance) {
            // The caller is skipped because responder has just sent them their snapshot directly.
            if (!destino.equals(pedido.jogador.getUUID())) {
                SUJOS.add(destino);
            }
        }
    }

    /** Players owed a fresh snapshot on the next {@link #drenarSujos}. */
    private static final Set<UUID> SUJOS = new HashSet<>();
    /** Whose phone each online player held at the last {@link #drenarSujos}. */
    private static final Map<UUID, UUID> APARELHO_NA_MAO = new HashMap<>();

    /**
     * Once per server tick: collects the marks raised by mutations and by phones changing hands,
     * and pushes a fresh snapshot only to the marked players who are online.
     */
    public static void drenarSujos(final MinecraftServer servidor) {
        final DeviceStore mundo = DeviceStore.get(servidor);
        // Perfis tocados por qualquer caminho: quem os tem na agenda recebe o retrato novo.
        SUJOS.addAll(mundo.perfis().drenarAgendasTocadas());

        for (final ServerPlayer pl : servidor.getPlayerList().getPlayers()) {
            UUID dono = phoneOwnerInHand(pl);
            if (dono == null) dono = pl.getUUID();
            // put returns the previous holder mapping, so the comparison below sees what the
            // player held at the last drain. A player's first drain returns null and never counts
            // as a change.
            final UUID antes = APARELHO_NA_MAO.put(pl.getUUID(), dono);
            // Trocou o aparelho da mão, ou segura um aparelho alheio cujo dono foi marcado.
            if ((antes != null && !antes.equals(dono))
                    || (!dono.equals(pl.getUUID()) && SUJOS.contains(dono))) {
                SUJOS.add(pl.getUUID());
            }
        }

        if (SUJOS.isEmpty()) {
            return;
        }
        // Marked players who are offline are dropped by the clear below; they get their snapshot
        // through the login path instead.
        for (final UUID alvo : SUJOS) {
            final ServerPlayer destino = servidor.getPlayerList().getPlayer(alvo);
            if (destino != null) {
                enviarRetrato(destino, retratoDoAparelhoNaMao(destino, mundo));
            }
        }
        // Cleared only after every send, so marks added while iterating are not possible here;
        // enviarRetrato does not touch SUJOS.
        SUJOS.clear();
    }

    /** The snapshot of the phone the player holds, or of their own device when they hold none. */
    private static DeviceView retratoDoAparelhoNaMao(final ServerPlayer destino,
                                                     final DeviceStore mundo) {
        final UUID dono = phoneOwnerInHand(destino);
        return retratoPermitido(destino, mundo, dono == null ? destino.getUUID() : dono, SearchResult.EMPTY);
    }

    private static void enviarRetrato(final ServerPlayer destino, final DeviceView retrato) {
        Plataforma.enviarAoJogador(destino, new DeviceSyncPacket(retrato));
    }

    @FunctionalInterface
    private interface Acao {
        void executar(Pedido pedido);
    }

    private static final class Limitador {
        private final int janela;
        private final int teto;
        private final Map<UUID, long[]> marcas = new HashMap<>();

        private Limitador(final int janela, final int teto) {
            this.janela = janela;
            this.teto = teto;
        }

        /** Custo 1; {@code marca[0]} é o início da janela, {@code marca[1]} o gasto nela. */
        private boolean permite(final ServerPlayer jogador) {
            return permite(jogador, 1L);
        }

        private boolean permite(final ServerPlayer jogador, final long custo) {
            final long agora = jogador.serverLevel().getGameTime();
            // The first call for a player opens a window at the current game time with nothing
            // spent.
            final long[] marca = marcas.computeIfAbsent(jogador.getUUID(), ignorado -> new long[] {agora, 0L});
            // A gap of more than janela ticks starts a new window; the gap counts from the
            // window's start, not the last call. Example with janela 40: a first hit at tick 100
            // opens the window, and a call at tick 141 resets it while one at 140 still counts
            // against it.
            if (agora - marca[0] > janela) {
                marca[0] = agora;
                marca[1] = 0L;
            }
            // The cost is added even when the call is refused, so a player who keeps hammering
            // stays over the cap until the window rolls over.
            marca[1] += custo;
            // Refuses once the running total passes teto. For CARGA a single value of 4 MiB plus
            // one character is refused on its own, whatever was spent before.
            return marca[1] <= teto;
        }

        private void esquecer(final UUID jogadorId) {
            marcas.remove(jogadorId);
        }
    }

    /** One action in flight: caller, target device, payload split once, and who must be told. */
    private static final class Pedido {
        private final ServerPlayer jogador;
        private final UUID donoId;
        private final String valor;
        private final String[] partes;
        private final DeviceStore mundo;
        private final java.util.Set<UUID> alcance = new java.util.HashSet<>();
        private SearchResult busca = SearchResult.EMPTY;
        private boolean mudou;
        private Boolean moderador;
        private UserProfile perfil;

        private Pedido(final ServerPlayer jogador, final UUID donoId, final String valor,
                       final DeviceStore mundo) {
            this.jogador = jogador;
            this.donoId = donoId;
            this.valor = valor;
            // Splitting with limit -1 keeps trailing empty fields, so "a||" gives three parts and
            // parte(2) is "" rather than out of range. A blank value yields no parts at all, which
            // handlers such as salvarContato treat as nothing to do.
            this.partes = valor.isBlank() ? new String[0] : valor.split("\\|", -1);
            this.mundo = mundo;
        }

        private String parte(final int indice) {
            // Any index outside the parts, including a negative one, reads as an empty string, so
            // handlers never index past what the client sent.
            return indice >= 0 && indice < partes.length ? partes[indice] : "";
        }

        /**
         * An image field as sent by the caller (raw image or an existing reference), checked by
         * {@link #imagemAceita} and stored in the vault as a reference; a rejected image becomes empty.
         */
        private String imagem(final String bruto, final String origem) {
            return mundo.cofre().referenciar(imagemAceita(jogador, bruto, origem));
        }

        private int inteiro(final int indice) {
            try {
                // A missing or non-numeric field reads as 0.
                return Integer.parseInt(parte(indice));
            } catch (final NumberFormatException ignorado) {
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
            return jogador.getUUID().equals(donoId);
        }

        private boolean ehModerador() {
            if (moderador == null) {
                moderador = DeviceStore.ehModerador(jogador);
            }
            return moderador;
        }

        private void espalhar(final Set<UUID> destinos) {
            alcance.addAll(destinos);
        }

        /** Destinos vazios de quem não é membro do grupo viram um aviso em vez de falha calada. */
        private void espalharNoGrupo(final UUID grupoId, final Set<UUID> destinos) {
            // A refusal counts as not being a member only when the group exists and the caller is
            // missing from it; an unknown group fails silently.
            if (destinos.isEmpty() && mundo.chat().grupo(grupoId)
                    .map(g -> !g.members().contains(jogador.getUUID())).orElse(false)) {
                notice(jogador, "You're not a member of this group.");
                return;
            }
            espalhar(destinos);
        }

        private void mudarEAvisarAssinantes(final boolean resultado) {
            if (resultado) {
                mudou = true;
                espalhar(mundo.social().assinantes());
            }
        }

        private void mudarSeEspalhou(final Set<UUID> destinos) {
            if (!destinos.isEmpty()) {
                mudou = true;
                espalhar(destinos);
            }
        }

        private void comUuid(final String bruto, final Consumer<UUID> bloco) {
            final UUID id = paraUuid(bruto);
            if (id != null) {
                bloco.accept(id);
            }
        }

        private boolean comUuidOuFalso(final String bruto, final Predicate<UUID> bloco) {
            final UUID id = paraUuid(bruto);
            return id != null && bloco.test(id);
        }

        private static UUID paraUuid(final String bruto) {
            try {
                return UUID.fromString(bruto);
            } catch (final IllegalArgumentException ignorado) {
                return null;
            }
        }
    }

    private static Acao soDoDono(final Acao acao) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else {
                notice(p.jogador, "Only the phone's owner can change contacts and profile.");
            }
        };
    }

    /** Só executa no próprio aparelho; fora dele avisa, se {@code avisar}. */
    private static Acao soNoProprio(final Acao acao, final boolean avisar) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else if (avisar) {
                notice(p.jogador, "This only works on your own phone.");
            }
        };
    }

    /** Ações do Social só no próprio aparelho. */
    private static Acao soDoDonoSocial(final Acao acao) {
        return p -> {
            if (p.souODono()) {
                acao.executar(p);
            } else {
                notice(p.jogador, "Social actions only work on your own phone.");
            }
        };
    }

    /** Rotas que mexem no aparelho (galeria, notas, pintura): trancado recusa em silêncio. */
    private static Acao doAparelho(final Acao acao) {
        return p -> {
            if (!trancadoPara(p.jogador, p.mundo, p.donoId)) {
                acao.executar(p);
            }
        };
    }

    /** Rotas que publicam pela conta Social de quem pede: sem conta, só o aviso. */
    private static Acao comContaSocial(final Acao acao) {
        return p -> {
            if (p.mundo.social().apelidoDe(p.jogador.getUUID()) == null) {
                notice(p.jogador, "Create a Social account first.");
            } else {
                acao.executar(p);
            }
        };
    }

    private static Set<UUID> uuidsDe(final String[] campos, final int teto) {
        final Set<UUID> ids = new HashSet<>();
        for (final String campo : campos) {
            if (ids.size() >= teto) {
                break;
            }
            try {
                ids.add(UUID.fromString(campo));
            } catch (final IllegalArgumentException ignorado) {
                // id inválido: não entra no lote
            }
        }
        return ids;
    }

    private static SearchResult procurarPorNumero(final Pedido p) {
        return p.mundo.profileByNumber(Numbers.normalizar(p.valor))
                .map(alvo -> new SearchResult(true, alvo.ownerId(), alvo.ownerName(),
                        alvo.phoneNumber(), alvo.profilePhoto()))
                .orElse(SearchResult.EMPTY);
    }

    private static void salvarContato(final Pedido p) {
        if (p.partes.length == 0) {
            return;
        }
        final UserProfile agenda = p.meuPerfil();
        final String numero = p.parte(0);
        // The caller's own number is never saved as a contact.
        if (Numbers.normalizar(numero).equals(agenda.phoneNumber())) {
            notice(p.jogador, "That's your own number.");
            return;
        }
        // A full list still allows editing an existing number, because addContact on a known
        // number does not grow the list.
        if (agenda.contacts().size() >= TETO_AGENDA && !agenda.temNumero(numero)) {
            notice(p.jogador, "Contact list is full (64).");
            return;
        }
        final String nome = p.parte(1);
        final String foto = p.imagem(p.parte(2), "contacts.add");
        // A number with a profile is linked to that owner; otherwise it is saved as an offline
        // contact.
        p.mudou = p.mundo.profileByNumber(numero)
                .map(dono -> agenda.addContact(dono, nome, foto))
                .orElseGet(() -> agenda.addOfflineContact(numero, nome, foto));
    }

    private static void criarGrupo(final Pedido p) {
        if (!p.mundo.chat().cabeEmMaisUmGrupo(p.jogador.getUUID())) {
            notice(p.jogador, "You're in too many groups — leave one before creating another.");
            return;
        }
        p.espalhar(p.mundo.chat().criarGrupo(p.jogador, p.parte(0),
                p.imagem(p.parte(1), "chat.group.create"), p.parte(2)));
    }

    /** Status text (optionally "color|text" for a custom background). */
    private static void publicarStatusDeTexto(final Pedido p) {
        int cor = -1;
        String corpo = p.valor;
        // With two or more parts, a numeric first part is taken as the color. Otherwise the whole
        // raw value, bars included, becomes the text with the default color -1.
        if (p.partes.length >= 2) {
            try {
                cor = Integer.parseInt(p.parte(0));
                corpo = p.parte(1);
            } catch (final NumberFormatException naoEhCor) {
                cor = -1;
                corpo = p.valor;
            }
        }
        p.espalhar(p.mundo.chat().publicarStatus(p.jogador, "text", "", corpo, "", cor));
    }

    /** A direct text by number; if the number belongs to a bot, its reply is scheduled. */
    private static void mandarTexto(final Pedido p) {
        final String numero = p.parte(0);
        final String corpo = p.parte(1);
        final Set<UUID> enviados = p.mundo.chat().enviarPrivado(p.jogador, numero, "text", corpo, "");
        // An empty result means no recipient, so no bot reply is scheduled either.
        if (enviados.isEmpty()) {
            notice(p.jogador, "Number not found — that contact doesn't have a phone yet.");
            return;
        }
        p.espalhar(enviados);
        agendarRespostaDeBot(p, numero, corpo);
    }

    /**
     * Sends a photo from the device's gallery into a direct chat by number, only to another
     * player's phone. Returns the recipients to mark, or empty if the photo or number is unknown.
     */
    private static Set<UUID> mandarFotoNaConversa(final Pedido p, final UUID fotoId, final String numero) {
        final Optional<GalleryPhoto> foto = p.mundo.midia().foto(p.donoId, fotoId);
        final Optional<UserProfile> alvo = p.mundo.profileByNumber(numero);
        // Sending to one's own number is refused here as well as an unknown photo or number.
        if (foto.isEmpty() || alvo.isEmpty() || alvo.get().ownerId().equals(p.jogador.getUUID())) {
            return Set.of();
        }
        return p.mundo.chat().enviarPrivado(p.jogador, numero, "photo",
                MediaStore.conteudoDe(foto.get()), foto.get().caption());
    }

    /** Posts a gallery photo to the Social feed under the caller's own account. */
    private static boolean publicarFotoNaRede(final Pedido p, final UUID fotoId) {
        return p.mundo.midia().foto(p.donoId, fotoId)
                .map(foto -> p.mundo.social().publicar(p.jogador, foto.title(), foto.caption(), foto.pixels()))
                .orElse(false);
    }

    /** Archives the current canvas into the gallery and sends it into a direct chat by number. */
    private static Set<UUID> mandarPinturaNaConversa(final Pedido p, final String numero) {
        final Optional<PaintCanvas> tela = p.mundo.midia().telaAtual(p.donoId);
        final Optional<UserProfile> alvo = p.mundo.profileByNumber(numero);
        if (tela.isEmpty() || alvo.isEmpty() || alvo.get().ownerId().equals(p.jogador.getUUID())) {
            return Set.of();
        }
        // Archiving happens only after the target is validated, so a refused share leaves no
        // gallery entry behind.
        final GalleryPhoto foto = p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela.get());
        return p.mundo.chat().enviarPrivado(p.jogador, numero, "photo",
                MediaStore.conteudoDe(foto), "Paint: " + tela.get().title());
    }

    /** The current canvas into the Social feed. */
    private static boolean publicarPinturaNaRede(final Pedido p) {
        return p.mundo.midia().telaAtual(p.donoId).map(tela -> {
            final GalleryPhoto foto = p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela);
            return p.mundo.social().publicar(p.jogador, "Paint", "Made in Paint", MediaStore.conteudoDe(foto));
        }).orElse(false);
    }

    /** Exports a note as a writable book, in pages of up to 1024 characters (100 pages at most). */
    private static boolean virarLivro(final Pedido p, final UUID notaId) {
        final Optional<String> texto = p.mundo.notas().nota(p.donoId, notaId).map(nota -> nota.textoDeLivro());
        if (texto.isEmpty() || texto.get().isEmpty()) {
            return false;
        }
        final List<Filterable<String>> paginas = new ArrayList<>();
        String restante = texto.get();
        // Stops after 100 pages; text beyond 100 × 1024 = 102400 characters is dropped. Example:
        // 2500 characters give pages of 1024, 1024 and 452.
        while (!restante.isEmpty() && paginas.size() < 100) {
            final int corte = Math.min(1024, restante.length());
            paginas.add(Filterable.passThrough(restante.substring(0, corte)));
            restante = restante.substring(corte);
        }
        final ItemStack livro = new ItemStack(Items.WRITABLE_BOOK);
        livro.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(paginas));
        // No book is consumed and mudou stays false when delivery fails.
        if (!entregarCobrandoLivro(p.jogador, livro)) {
            return false;
        }
        notice(p.jogador, "Book created");
        return true;
    }

    /**
     * The in-world filled map for a paint canvas: decodes the 128×128 color bytes, paints a fresh
     * locked map with them and hands it to the player.
     */
    private static void virarMapa(final Pedido p, final String base64) {
        final ServerPlayer jogador = p.jogador;
        // The MAPAS budget is spent before decoding, so a bad payload still uses the player's one
        // map per 200 ticks.
        if (base64 == null || base64.isBlank() || !MAPAS.permite(jogador)) {
            return;
        }
        final byte[] cores;
        try {
            cores = Base64.getDecoder().decode(base64);
        } catch (final IllegalArgumentException base64Torto) {
            return;
        }
        // 16384 = 128 × 128, one byte per map pixel in row-major order, z outer.
        if (cores.length != 16384) {
            return;
        }

        final ServerLevel nivel = jogador.serverLevel();
        // The id is allocated only after all validation, so rejected requests never use up map
        // ids.
        final MapId identificador = nivel.getFreeMapId();
        final MapItemSavedData desenho = MapItemSavedData.createFresh(
                jogador.getX(), jogador.getZ(), (byte) 0, false, false, nivel.dimension());
        for (int z = 0; z < 128; z++) {
            for (int x = 0; x < 128; x++) {
                final byte cor = cores[z * 128 + x];
                // The canvas bytes are map colors; 0 is left unset.
                if (cor != 0) {
                    desenho.setColor(x, z, cor);
                }
            }
        }
        // The saved data is the locked copy, so the map never redraws from the world.
        final MapItemSavedData trancado = desenho.locked();
        nivel.setMapData(identificador, trancado);
        trancado.setDirty();

        final ItemStack mapa = new ItemStack(Items.FILLED_MAP);
        mapa.set(DataComponents.MAP_ID, identificador);
        final String titulo = p.mundo.midia().telaAtual(p.donoId)
                .map(PaintCanvas::title).orElse("Paint");
        mapa.set(DataComponents.CUSTOM_NAME, Component.literal("Paint: " + titulo)
                .withStyle(estilo -> estilo.withItalic(false)));

        entregar(jogador, mapa);
    }

    /** Cor da nota como inteiro; texto inválido vira -1. */
    private static int corDaNota(final String bruto) {
        try {
            return Integer.parseInt(bruto);
        } catch (final NumberFormatException torto) {
            return -1;
        }
    }

    /**
     * Delivers the book, paid for with one {@link Items#BOOK} from the inventory; creative
     * players (instabuild) pay nothing.
     */
    private static boolean entregarCobrandoLivro(final ServerPlayer jogador, final ItemStack livro) {
        final Inventory inventario = jogador.getInventory();
        if (jogador.getAbilities().instabuild) {
            // A creative player with a full inventory gets nothing and is told so; the book is not
            // dropped.
            if (!inventario.add(livro)) {
                notice(jogador, "Your inventory is full.");
                return false;
            }
            return true;
        }
        // The inventory is scanned slot by slot and the first book stack found pays.
        for (int i = 0; i < inventario.getContainerSize(); i++) {
            final ItemStack pilha = inventario.getItem(i);
            if (!pilha.is(Items.BOOK)) {
                continue;
            }
            // A single book is swapped in place.
            if (pilha.getCount() == 1) {
                // With exactly one book, the written book takes its slot, so this works even with
                // a full inventory.
                inventario.setItem(i, livro);
                return true;
            }
            // With a stack of several books a free slot is needed, checked before shrinking so a
            // book is never consumed for nothing.
            if (inventario.getFreeSlot() < 0) {
                notice(jogador, "Your inventory is full.");
                return false;
            }
            pilha.shrink(1);
            inventario.add(livro);
            return true;
        }
        notice(jogador, "You need a book to export this note.");
        return false;
    }

    /** Inventory first, ground second — a full pack never eats an item. */
    private static void entregar(final ServerPlayer jogador, final ItemStack item) {
        if (!jogador.getInventory().add(item)) {
            jogador.drop(item, false);
        }
    }

    /** Exactly four digits (other characters ignored) become the PIN. */
    private static boolean definirPin(final UserProfile perfil, final String bruto) {
        final StringBuilder digitos = new StringBuilder(4);
        // Non-digits are skipped, so "12-34" gives "1234", while "12345" or "123" are rejected. A
        // null input gives no digits and is rejected.
        for (int i = 0; bruto != null && i < bruto.length(); i++) {
            final char c = bruto.charAt(i);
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
     * Checks a PIN attempt and answers the caller privately. A right PIN unlocks the device for
     * this caller for the session; three wrong ones refuse every attempt for 600 ticks per
     * {@code (player, device)} pair.
     */
    private static void conferirPin(final Pedido p) {
        final ParDePin par = new ParDePin(p.jogador.getUUID(), p.donoId);
        final long agora = p.jogador.serverLevel().getGameTime();
        final long[] erros = ERROS_DE_PIN.computeIfAbsent(par, qualquer -> new long[] {0L, 0L});
        // While erros[1] is in the future every attempt is refused without checking the PIN, and
        // the failure count does not grow.
        if (agora < erros[1]) {
            Plataforma.enviarAoJogador(p.jogador, new PinResultPacket(p.donoId, false));
            return;
        }
        // A device with no profile always fails the check.
        final boolean certo = p.mundo.profile(p.donoId)
                .map(perfil -> perfil.verifyPassword(p.valor))
                .orElse(false);
        if (certo) {
            // A right PIN clears both the failure count and any pending lockout for this pair.
            ERROS_DE_PIN.remove(par);
            PINS_ACEITOS.add(par);
        } else if (++erros[0] >= ERROS_ATE_CASTIGO) {
            erros[0] = 0L;
            erros[1] = agora + CASTIGO_EM_TIQUES;
        }
        CelularMod.LOGGER.debug("Unlock attempt by {} on {}'s phone: {}",
                p.jogador.getGameProfile().getName(), p.donoId, certo);
        Plataforma.enviarAoJogador(p.jogador, new PinResultPacket(p.donoId, certo));
    }

    /** Pairs {@code (player, device)} unlocked with the PIN this session; kept only in memory. */
    private static final Set<ParDePin> PINS_ACEITOS = new HashSet<>();

    /** Quem tenta o PIN e de qual aparelho. */
    private record ParDePin(UUID quemTenta, UUID aparelho) {
    }

    /** Per {@code (player, device)}: {@code [0]} wrong attempts, {@code [1]} tick the lockout ends. */
    private static final Map<ParDePin, long[]> ERROS_DE_PIN = new HashMap<>();
    private static final int ERROS_ATE_CASTIGO = 3;
    private static final long CASTIGO_EM_TIQUES = 600L;

    /** Longest accepted PNG image string. */
    private static final int TETO_IMAGEM = 500000;
    /** Largest PNG side accepted. */
    private static final int LADO_IMAGEM = 320;

    /**
     * Accepts an image field: an existing vault reference, a palette string of 4096 or 256 hex
     * characters, or a bounded "PNG:" base64 string. Anything else is logged and dropped.
     */
    private static String imagemAceita(final ServerPlayer jogador, final String bruto, final String origem) {
        if (bruto == null || bruto.isEmpty()) {
            return "";
        }
        // Já é referência do cofre: segue como está.
        if (ImageVault.ehReferencia(bruto)) {
            return bruto;
        }
        // A palette string must be exactly 4096 or 256 characters of lowercase hex or dots.
        final boolean paleta = (bruto.length() == 4096 || bruto.length() == 256)
                && bruto.matches("[0-9a-f.]+");
        // A PNG string needs the "PNG:" prefix, at most 500000 characters in total, base64
        // characters only after the prefix, and a size accepted by pngCabe with sides up to 320.
        final boolean png = bruto.startsWith("PNG:") && bruto.length() <= TETO_IMAGEM
                && bruto.substring(4).matches("[A-Za-z0-9+/=]+")
                && CallFramePacket.pngCabe(bruto, LADO_IMAGEM);
        if (!paleta && !png) {
            CelularMod.LOGGER.warn("{}: malformed image from {} (size={}, png={})",
                    origem, jogador.getGameProfile().getName(),
                    bruto.length(), bruto.startsWith("PNG:"));
            return "";
        }
        return bruto;
    }

    // ── Image blobs ───────────────────────────────────────────────────────────

    /**
     * Serves one stored image by id to a player allowed to use that phone, or to the owner while
     * in a call. Rate-checked, and refused when the device is locked to the caller.
     */
    public static void imagemPedida(final ServerPlayer quem, final UUID donoId, final UUID imagemId) {
        final boolean hudDaChamada = quem.getUUID().equals(donoId)
                && CallCoordinator.emChamada(quem.getUUID());
        // The call HUD exception covers an owner who is in a call even without holding the phone.
        // Requests with a null image id or without access are refused before the IMAGENS budget is
        // spent.
        if (imagemId == null || !(podeUsarAparelho(quem, donoId) || hudDaChamada)
                || !IMAGENS.permite(quem)) {
            return;
        }
        final DeviceStore mundo = DeviceStore.get(quem.server);
        if (trancadoPara(quem, mundo, donoId)) {
            return;
        }
        mundo.cofre().ler(imagemId).ifPresent(png -> {
            // 393216 bytes is 384 KiB.
            if (png.length > ImageBlobPacket.MAX_PNG) {
                // Never send what the channel can't carry.
                CelularMod.LOGGER.warn(
                        "Image {} is {} bytes, above the wire cap — not sent", imagemId, png.length);
                return;
            }
            Plataforma.enviarAoJogador(quem, new ImageBlobPacket(imagemId, png));
        });
    }

    /** Pending bot replies, in scheduling order. */
    private static final List<RespostaPendente> FILA_DE_BOTS = new ArrayList<>();

    private static char promocao(final String bruto) {
        return bruto == null || bruto.isEmpty() ? '\0' : Character.toLowerCase(bruto.charAt(0));
    }

    /** Sweeps the chess games and marks the affected players for a fresh snapshot. */
    public static void tickChess(final MinecraftServer server) {
        final DeviceStore mundo = DeviceStore.get(server);
        final Set<UUID> afetados = mundo.xadrez().varrer();
        if (afetados.isEmpty()) {
            return;
        }
        mundo.setDirty();
        SUJOS.addAll(afetados);
    }

    /** A bot reply due at {@code quando} (wall-clock millis), from {@code botId} to {@code alvoId}. */
    private record RespostaPendente(long quando, UUID botId, UUID alvoId, String texto) {
    }

    private static void agendarRespostaDeBot(final Pedido p, final String numero, final String texto) {
        p.mundo.profileByNumber(numero)
                .filter(alvo -> p.mundo.perfis().ehBot(alvo.ownerId()))
                .ifPresent(bot -> scheduleBotReply(bot, p.meuPerfil(), texto));
    }

    /**
     * Queues a contextual bot reply (~1.5–4s later).
     *
     * @param botProfile the bot profile (its chat registry receives the reply).
     * @param sender     the player in chat (who the reply is for, and whose name addresses them).
     * @param text       what they said, used to pick a contextual reply.
     */
    public static void scheduleBotReply(final UserProfile botProfile, final UserProfile sender,
                                        final String text) {
        final String resposta = respostaPara(sender.ownerName(), text);
        // Delay between 1500 and 3999 ms, measured in wall-clock time, not ticks.
        final long atraso = 1_500L + (long) (Math.random() * 2_500L);
        synchronized (FILA_DE_BOTS) {
            FILA_DE_BOTS.add(new RespostaPendente(System.currentTimeMillis() + atraso,
                    botProfile.ownerId(), sender.ownerId(), resposta));
        }
    }

    /** Drains the snapshot marks, then delivers the bot replies that are due. */
    public static void tickBots(final MinecraftServer server) {
        // The drain runs first, so replies sent in this call mark SUJOS only for the next tick's
        // drain.
        drenarSujos(server);

        // The size check outside the lock may be stale. The removeIf below is the locked
        // authority, and a miss here only delays delivery by one tick.
        if (FILA_DE_BOTS.isEmpty()) {
            return;
        }
        final long agora = System.currentTimeMillis();
        final List<RespostaPendente> prontas = new ArrayList<>();
        synchronized (FILA_DE_BOTS) {
            // Due replies are moved out under the lock and delivered after it is released, so
            // scheduling is never blocked by chat writes.
            FILA_DE_BOTS.removeIf(pendenteFila -> {
                if (pendenteFila.quando() > agora) {
                    return false;
                }
                prontas.add(pendenteFila);
                return true;
            });
        }
        if (prontas.isEmpty()) {
            return;
        }
        final DeviceStore mundo = DeviceStore.get(server);
        // The reply is stamped with the overworld's game time.
        final long tempoDoJogo = server.overworld().getGameTime();
        for (final RespostaPendente pendente : prontas) {
            // Replies the chat refuses are discarded, not requeued.
            if (!mundo.chat().respostaDeBot(pendente.botId(), pendente.alvoId(),
                    pendente.texto(), tempoDoJogo)) {
                continue;
            }
            mundo.setDirty();
            SUJOS.add(pendente.alvoId());
        }
    }

    /** Fallback replies; the last one is completed with the sender's name. */
    private static final String[] RESPOSTAS_SOLTAS = {
            "Got it! Tell me more.", "Cool! Meet you at spawn in a bit.", "Noted 📝",
            "Nice! Send a photo later.", "Sure thing, " };

    private static String respostaPara(final String nomeDeQuemFalou, final String texto) {
        final String corpo = texto == null ? "" : texto.toLowerCase(Locale.ROOT);
        final String tratamento = nomeDeQuemFalou == null || nomeDeQuemFalou.isBlank()
                ? "friend" : nomeDeQuemFalou;

        // Checks run in order, so a greeting with a question mark gets the greeting reply.
        if (contemAlgum(corpo, "hello", "hey", "good morning", "good evening", "what's up")) {
            return "Hi, " + tratamento + "! How's it going? \uD83D\uDE04";
        }
        if (corpo.contains("?")) {
            return "Good question! Let me think… I'd say yes. \uD83E\uDD14";
        }
        if (contemAlgum(corpo, "cave", "mining", "diamond")) {
            return "Let's go! Bring torches, I'll bring the pickaxes. ⛏️";
        }
        if (contemAlgum(corpo, "thank", "thx")) {
            return "Anytime! \uD83D\uDE09";
        }
        if (contemAlgum(corpo, "lol", "haha", "lmao")) {
            return "hahaha \uD83D\uDE02";
        }
        // Sem pista: escolha estável pelo hash do texto.
        final int escolha = Math.floorMod(texto == null ? 0 : texto.hashCode(), RESPOSTAS_SOLTAS.length);
        final String frase = RESPOSTAS_SOLTAS[escolha];
        // Only the final fallback ends with ", ", so only that one gets the name and a full stop
        // appended.
        return escolha == RESPOSTAS_SOLTAS.length - 1 ? frase + tratamento + "." : frase;
    }

    private static boolean contemAlgum(final String corpo, final String... pistas) {
        for (final String pista : pistas) {
            if (corpo.contains(pista)) {
                return true;
            }
        }
        return false;
    }

    public static boolean podeUsarAparelho(final ServerPlayer player, final UUID ownerId) {
        if (!segurandoCelular(player)) {
            return false;
        }
        // Holding any phone is required, then either being the owner or holding that owner's
        // phone. A phone with no readable owner grants only the player's own device.
        return player.getUUID().equals(ownerId) || donoDoCelularNaMao(player, ownerId);
    }

    public static UUID phoneOwnerInHand(final ServerPlayer player) {
        for (final InteractionHand mao : InteractionHand.values()) {
            final ItemStack item = player.getItemInHand(mao);
            // The main hand is checked before the offhand, and a phone whose owner reads as null
            // is passed over.
            if (item.getItem() instanceof CelularItem) {
                final UUID dono = CelularItem.readOwner(item);
                if (dono != null) {
                    return dono;
                }
            }
        }
        return null;
    }

    public static boolean canSendVoicePacket(final ServerPlayer player, final UUID ownerId) {
        return podeUsarAparelho(player, ownerId) && VOZ.permite(player);
    }

    public static boolean canManageActiveCall(final ServerPlayer player, final UUID ownerId) {
        // Rate-checked on the voice budget; the caller must own or hold the device.
        return VOZ.permite(player) && ehODono(player, ownerId);
    }

    public static boolean canSendCameraFrame(final ServerPlayer player, final UUID ownerId) {
        // Rate-checked on the frame budget; the caller must own or hold the device.
        return QUADROS.permite(player) && ehODono(player, ownerId);
    }

    /** O jogador é o dono, ou tem na mão o aparelho desse dono? */
    private static boolean ehODono(final ServerPlayer jogador, final UUID ownerId) {
        return jogador.getUUID().equals(ownerId) || donoDoCelularNaMao(jogador, ownerId);
    }

    private static boolean donoDoCelularNaMao(final ServerPlayer jogador, final UUID ownerId) {
        final UUID dono = phoneOwnerInHand(jogador);
        return dono != null && dono.equals(ownerId);
    }

    private static boolean segurandoCelular(final ServerPlayer jogador) {
        return ehCelular(jogador.getMainHandItem()) || ehCelular(jogador.getOffhandItem());
    }

    private static boolean ehCelular(final ItemStack item) {
        return item.getItem() instanceof CelularItem;
    }

    private static String higienizar(final String bruto, final int teto) {
        if (bruto == null) {
            return "";
        }
        // Newlines and section signs become spaces before trimming, so they can't start new lines
        // or carry formatting codes.
        final String limpo = bruto.replace('\n', ' ').replace('\r', ' ').replace('§', ' ').trim();
        // Cuts by UTF-16 units, so a surrogate pair at the cap can be split.
        return limpo.length() <= teto ? limpo : limpo.substring(0, teto);
    }

    /** The action table: one handler per action name the client can send. */
    private static Map<String, Acao> montarRotas() {
        final Map<String, Acao> rotas = new HashMap<>();
        rotas.put("profile.status", soDoDono(p -> p.mudou = p.meuPerfil().setStatusMessage(p.valor)));
        rotas.put("profile.theme", soDoDono(p -> p.mudou = p.meuPerfil().setThemeId(p.valor)));
        rotas.put("profile.photo", soDoDono(p -> {
            if (p.meuPerfil().setProfilePhoto(p.imagem(p.valor, "profile.photo"))) {
                p.mudou = true;
                // A foto nova chega a quem tem este perfil na agenda.
                p.espalhar(p.mundo.perfis().propagarRetrato(p.meuPerfil()));
            }
        }));
        rotas.put("contacts.lookup", p -> p.busca = procurarPorNumero(p));
        rotas.put("contacts.add", soDoDono(DeviceService::salvarContato));
        rotas.put("contacts.remove", soDoDono(p -> p.mudou = p.meuPerfil().removeContactByNumber(p.valor)));
        rotas.put("contacts.edit", soDoDono(p -> p.mudou = p.meuPerfil().editContactByNumber(
                p.parte(0), p.parte(1), p.imagem(p.parte(2), "contacts.edit"))));
        rotas.put("chat.theme",
                p -> p.espalhar(p.mundo.chat().definirTema(p.jogador, "dark".equalsIgnoreCase(p.valor))));
        rotas.put("chat.status.text", DeviceService::publicarStatusDeTexto);
        rotas.put("chat.status.photo", p -> p.espalhar(p.mundo.chat().publicarStatus(
                p.jogador, "photo", p.imagem(p.valor, "chat.status.photo"), "", "", -1)));
        rotas.put("chat.status.caption", p -> p.espalhar(p.mundo.chat().publicarStatus(
                p.jogador, "photo_caption", p.imagem(p.parte(0), "chat.status.caption"), "", p.parte(1), -1)));
        rotas.put("chat.status.clear", p -> p.espalhar(p.mundo.chat().limparStatus(p.jogador)));
        rotas.put("chat.status.like",
                p -> p.comUuid(p.valor, autor -> p.espalhar(p.mundo.chat().curtirStatus(p.jogador, autor))));
        rotas.put("chat.status.view",
                p -> p.comUuid(p.valor, autor -> p.espalhar(p.mundo.chat().verStatus(p.jogador, autor))));
        rotas.put("chat.status.reply", p -> p.comUuid(p.parte(0), autor -> p.espalhar(
                p.mundo.chat().responderStatus(p.jogador, autor, p.parte(1)))));
        rotas.put("chat.dm.text", DeviceService::mandarTexto);
        rotas.put("chat.dm.photo", p -> p.espalhar(p.mundo.chat().enviarPrivado(
                p.jogador, p.parte(0), "photo", p.imagem(p.parte(1), "chat.dm.photo"), p.parte(2))));
        rotas.put("chat.dm.location", p -> p.espalhar(
                p.mundo.chat().enviarLocalizacao(p.jogador, p.parte(0), p.parte(1))));
        rotas.put("chat.dm.edit", p -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().editarPrivado(p.jogador, p.parte(0), msg, p.parte(2)))));
        rotas.put("chat.dm.delete", p -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().apagarPrivado(p.jogador, p.parte(0), msg, p.ehModerador()))));
        rotas.put("chat.dm.react", p -> p.comUuid(p.parte(1), msg -> p.espalhar(
                p.mundo.chat().reagirPrivado(p.jogador, p.parte(0), msg, p.parte(2)))));
        rotas.put("chat.dm.read", p -> p.espalhar(p.mundo.chat().lerPrivado(p.jogador, p.valor)));
        rotas.put("chat.dm.forward", p -> p.comUuid(p.parte(1),
                msg -> p.espalhar(p.mundo.chat().encaminharPrivado(p.jogador, p.parte(0), msg))));
        rotas.put("chat.history", p -> p.mundo.chat().definirJanela(p.donoId, p.parte(0), p.inteiro(1)));

        rotas.put("chat.group.create", DeviceService::criarGrupo);
        rotas.put("chat.group.text", p -> p.comUuid(p.parte(0), grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarGrupo(p.jogador, grupo, "text", p.parte(1), ""))));
        rotas.put("chat.group.photo", p -> p.comUuid(p.parte(0), grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarGrupo(p.jogador, grupo, "photo",
                        p.imagem(p.parte(1), "chat.group.photo"), p.parte(2)))));
        rotas.put("chat.group.location", p -> p.comUuid(p.parte(0), grupo -> p.espalharNoGrupo(grupo,
                p.mundo.chat().enviarLocalizacaoGrupo(p.jogador, grupo, p.parte(1)))));
        rotas.put("chat.group.forward", p -> p.comUuid(p.parte(0), grupo -> p.comUuid(p.parte(1),
                msg -> p.espalharNoGrupo(grupo,
                        p.mundo.chat().encaminharGrupo(p.jogador, grupo, msg)))));
        rotas.put("chat.group.leave",
                p -> p.comUuid(p.valor, grupo -> p.espalhar(p.mundo.chat().sairDoGrupo(p.jogador, grupo))));
        rotas.put("chat.group.edit", p -> p.comUuid(p.parte(0),
                grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                        p.mundo.chat().editarMensagemGrupo(p.jogador, grupo, msg, p.parte(2))))));
        rotas.put("chat.group.delete", p -> p.comUuid(p.parte(0),
                grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                        p.mundo.chat().apagarMensagemGrupo(p.jogador, grupo, msg, p.ehModerador())))));
        rotas.put("chat.group.react", p -> p.comUuid(p.parte(0),
                grupo -> p.comUuid(p.parte(1), msg -> p.espalhar(
                        p.mundo.chat().reagirMensagemGrupo(p.jogador, grupo, msg, p.parte(2))))));
        rotas.put("chat.group.read",
                p -> p.comUuid(p.valor, grupo -> p.espalhar(p.mundo.chat().lerGrupo(p.jogador, grupo))));
        // The group admin routes share one handler; rename and photo_set are mapped to the
        // operation names the chat uses.
        for (final String operacao : new String[] {"rename", "photo_set", "add", "remove", "promote", "demote"}) {
            // Nome da operação como o chat a entende.
            final String alvo = switch (operacao) {
                case "rename" -> "name";
                case "photo_set" -> "photo";
                default -> operacao;
            };
            rotas.put(PREFIXO_GRUPO + operacao, p -> p.comUuid(p.parte(0), grupo -> {
                if ("add".equals(alvo)) {
                    // Convidado já no limite de grupos: recusa com aviso.
                    final Optional<UserProfile> convidado = p.mundo.perfis().resolver(p.parte(1));
                    // An unresolved invitee is left to administrarGrupo to handle.
                    if (convidado.isPresent() && !p.mundo.chat().cabeEmMaisUmGrupo(convidado.get().ownerId())) {
                        notice(p.jogador, Wire.cortar(convidado.get().ownerName(), 32)
                                + " is in too many groups.");
                        return;
                    }
                }
                // Only photo_set runs its field through the image check; the other operations pass
                // parte(1) as is.
                final String imagem = "photo".equals(alvo)
                        ? p.imagem(p.parte(1), "chat.group.photo_set") : p.parte(1);
                p.espalhar(p.mundo.chat().administrarGrupo(p.jogador, grupo, alvo, imagem));
            }));
        }

        rotas.put("social.account", soDoDonoSocial(p -> {
            final boolean criada = p.mundo.social().criarConta(p.jogador, p.parte(0),
                    p.imagem(p.parte(1), "social.account"), p.parte(2));
            p.mudarEAvisarAssinantes(criada);
            // Avisa quando o apelido dado pelo servidor difere do pedido.
            final String pedido = p.parte(0).isBlank() ? p.jogador.getGameProfile().getName() : p.parte(0);
            final String handle = p.mundo.social().apelidoDe(p.jogador.getUUID());
            if (criada && handle != null && !handle.equalsIgnoreCase(SocialProfile.cleanUsername(pedido))) {
                notice(p.jogador, "Handle taken — you are @" + handle);
            }
        }));
        rotas.put("social.profile.edit", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(
                p.mundo.social().editarPerfil(p.jogador, p.parte(0), p.imagem(p.parte(1), "social.profile.edit")))));
        rotas.put("social.post", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(
                p.mundo.social().publicar(p.jogador, p.parte(0), p.parte(1), p.imagem(p.parte(2), "social.post")))));
        rotas.put("social.post.delete", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                post -> p.mundo.social().apagarPublicacao(p.jogador, post, p.ehModerador())))));
        rotas.put("social.like", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                post -> p.mundo.social().curtir(p.jogador, post)))));
        rotas.put("social.unlike", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                post -> p.mundo.social().descurtir(p.jogador, post)))));
        rotas.put("social.repost", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                post -> p.mundo.social().repostar(p.jogador, post)))));
        rotas.put("social.comment", soDoDonoSocial(p -> p.mudarEAvisarAssinantes(
                p.comUuidOuFalso(p.parte(0), post -> p.mundo.social().comentar(p.jogador, post, p.parte(1))))));
        rotas.put("social.follow",
                soDoDonoSocial(p -> p.mudarSeEspalhou(p.mundo.social().seguir(p.jogador, p.valor))));
        rotas.put("social.dm", soDoDonoSocial(p -> {
            final Set<UUID> lados = p.mundo.social().enviarDm(p.jogador, p.parte(0), p.parte(1));
            // A blank message gets no notice.
            if (lados.isEmpty() && !p.parte(1).isBlank()) {
                // Sem destinatário: avisa em vez de falhar calado.
                notice(p.jogador, "No Social account with that @handle.");
            }
            p.mudarSeEspalhou(lados);
        }));

        rotas.put("camera.shot", doAparelho(p -> p.mudou =
                p.mundo.midia().fotografar(p.donoId, p.jogador, p.parte(0), p.parte(1),
                        p.imagem(p.parte(2), "camera.shot"))));
        rotas.put("gallery.organize", doAparelho(p -> p.mudou = p.comUuidOuFalso(p.parte(0),
                foto -> p.mundo.midia().organizar(p.donoId, foto, p.parte(1), p.parte(2), p.parte(3)))));
        rotas.put("gallery.delete", doAparelho(
                p -> p.mudou = p.comUuidOuFalso(p.valor, foto -> p.mundo.midia().apagarFoto(p.donoId, foto))));
        // Apaga até 64 fotos numa só ação.
        rotas.put("gallery.delete.many",
                doAparelho(p -> p.mudou = p.mundo.midia().apagarFotos(p.donoId, uuidsDe(p.partes, 64))));
        rotas.put("gallery.share.chat", doAparelho(
                p -> p.comUuid(p.parte(0), foto -> p.espalhar(mandarFotoNaConversa(p, foto, p.parte(1))))));
        rotas.put("gallery.share.social", soDoDonoSocial(comContaSocial(p -> {
            p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor, foto -> publicarFotoNaRede(p, foto)));
            // Reads mudou set by mudarEAvisarAssinantes just above.
            notice(p.jogador, p.mudou ? "Photo posted to Social" : "Couldn't post that photo.");
        })));

        rotas.put("notes.create", doAparelho(p -> {
            if (p.mundo.notas().cheio(p.donoId)) {
                notice(p.jogador, "Notebook full (64 notes). Delete one first.");
                return;
            }
            p.mudou = p.mundo.notas().criar(p.donoId, p.parte(0), p.parte(1), p.parte(2), p.parte(3),
                    corDaNota(p.parte(4)), "1".equals(p.parte(5)), p.jogador.serverLevel().getGameTime());
        }));
        rotas.put("notes.edit", doAparelho(p -> p.mudou = p.comUuidOuFalso(p.parte(0),
                nota -> p.mundo.notas().editar(p.donoId, nota, p.parte(1), p.parte(2), p.parte(3),
                        p.parte(4), corDaNota(p.parte(5)), "1".equals(p.parte(6)),
                        p.jogador.serverLevel().getGameTime()))));
        rotas.put("notes.delete", doAparelho(
                p -> p.mudou = p.comUuidOuFalso(p.valor, nota -> p.mundo.notas().apagar(p.donoId, nota))));
        rotas.put("notes.book",
                doAparelho(p -> p.mudou = p.comUuidOuFalso(p.valor, nota -> virarLivro(p, nota))));

        rotas.put("paint.save", doAparelho(p -> p.mudou = p.mundo.midia()
                .salvarTela(p.donoId, p.jogador, p.parte(0), p.imagem(p.parte(1), "paint.save"))));
        rotas.put("paint.export", doAparelho(p -> p.mudou = p.mundo.midia().telaAtual(p.donoId)
                .map(tela -> p.mundo.midia().arquivarTela(p.donoId, p.jogador, tela) != null)
                .orElse(false)));
        rotas.put("paint.frame", doAparelho(p -> virarMapa(p, p.valor)));
        rotas.put("paint.share.chat", doAparelho(p -> p.espalhar(mandarPinturaNaConversa(p, p.valor))));
        rotas.put("paint.share.social", soDoDonoSocial(comContaSocial(p -> {
            p.mudarEAvisarAssinantes(publicarPinturaNaRede(p));
            notice(p.jogador, p.mudou ? "Posted to Social" : "Nothing to post yet.");
        })));

        rotas.put("games.tetris.score",
                p -> p.mudou = p.mundo.registrarPartida(p.jogador, p.inteiro(0), p.inteiro(1)));

        rotas.put("chess.challenge",
                p -> p.mudarSeEspalhou(p.mundo.xadrez().desafiar(p.jogador, p.parte(0), p.inteiro(1))));
        rotas.put("chess.accept", p -> p.comUuid(p.valor,
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().aceitar(p.jogador, jogo))));
        rotas.put("chess.decline", p -> p.comUuid(p.valor,
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().recusar(p.jogador, jogo))));
        // Promoção: a primeira letra da peça, em minúscula.
        rotas.put("chess.move", p -> p.comUuid(p.parte(0),
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().mover(p.jogador, jogo, p.inteiro(1), p.inteiro(2),
                        promocao(p.parte(3))))));
        rotas.put("chess.resign", p -> p.comUuid(p.valor,
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().desistir(p.jogador, jogo))));
        rotas.put("chess.draw.offer", p -> p.comUuid(p.valor,
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().oferecerEmpate(p.jogador, jogo))));
        rotas.put("chess.draw.accept", p -> p.comUuid(p.valor,
                jogo -> p.mudarSeEspalhou(p.mundo.xadrez().aceitarEmpate(p.jogador, jogo))));
        rotas.put("chess.rematch",
                p -> p.comUuid(p.valor, jogo -> p.mudarSeEspalhou(p.mundo.xadrez().revanche(p.jogador, jogo))));

        // Só o dono define o PIN do próprio aparelho.
        rotas.put("lock.pin.set", p -> {
            if (p.souODono()) {
                p.mudou = definirPin(p.meuPerfil(), p.valor);
                if (p.mudou) {
                    // PIN novo derruba os desbloqueios aceitos deste aparelho e avisa quem os tinha.
                    final Iterator<ParDePin> it = PINS_ACEITOS.iterator();
                    while (it.hasNext()) {
                        final ParDePin par = it.next();
                        if (!par.aparelho().equals(p.donoId)) {
                            continue;
                        }
                        it.remove();
                        final ServerPlayer quem = p.jogador.server.getPlayerList().getPlayer(par.quemTenta());
                        if (quem != null) {
                            Plataforma.enviarAoJogador(quem, new PinResultPacket(p.donoId, false));
                        }
                        SUJOS.add(par.quemTenta());
                    }
                }
                if (p.mudou) {
                    // Quem segura este aparelho agora recebe o retrato trancado.
                    SUJOS.addAll(quemSeguraOAparelho(p.jogador.server, p.donoId));
                }
            }
        });
        rotas.put("lock.pin.clear", p -> {
            // Clearing an already empty PIN is not reported as a change, so nothing is saved.
            if (p.souODono() && p.meuPerfil().hasPassword()) {
                p.meuPerfil().setPassword("");
                p.mudou = true;
            }
        });
        rotas.put("lock.open", DeviceService::conferirPin);

        // Moderação: remove post, grupo ou mensagem para todos.
        rotas.put("mod.post.delete", p -> {
            if (p.ehModerador()) {
                p.mudarEAvisarAssinantes(p.comUuidOuFalso(p.valor,
                        post -> p.mundo.social().arrancarPublicacao(post)));
            }
        });
        rotas.put("mod.group.delete", p -> p.comUuid(p.valor, grupo -> {
            if (!p.ehModerador()) {
                CelularMod.LOGGER.warn("Group removal denied — {} is not a moderator",
                        p.jogador.getGameProfile().getName());
                return;
            }
            // Os membros são lidos antes de o grupo sumir.
            final java.util.Set<UUID> afetados = p.mundo.chat().membros(grupo);
            if (p.mundo.chat().dissolverGrupo(grupo)) {
                p.mudou = true;
                p.espalhar(afetados);
            }
        }));
        rotas.put("mod.dm.delete", p -> p.comUuid(p.valor, msg -> {
            if (!p.ehModerador()) {
                CelularMod.LOGGER.warn("Message removal denied — {} is not a moderator",
                        p.jogador.getGameProfile().getName());
                return;
            }
            p.espalhar(p.mundo.chat().apagarPrivadoComoModerador(msg));
        }));
        rotas.put("mod.message.delete", p -> p.comUuid(p.parte(0), grupo -> p.comUuid(p.parte(1), msg -> {
            if (!p.ehModerador()) {
                CelularMod.LOGGER.warn("Message removal denied — {} is not a moderator",
                        p.jogador.getGameProfile().getName());
                return;
            }
            final java.util.Set<UUID> afetados = p.mundo.chat().membros(grupo);
            if (p.mundo.chat().arrancarMensagem(grupo, msg)) {
                p.mudou = true;
                p.espalhar(afetados);
            }
        })));

        // Chat (menos chat.history), xadrez, jogos e compartilhar no chat só valem no próprio
        // aparelho; leituras (.read, .view) recusam sem aviso.
        for (final Map.Entry<String, Acao> rota : rotas.entrySet()) {
            final String nome = rota.getKey();
            // This wrapping runs last and wraps every route already added, so chat and chess need
            // the player's own phone. chat.history is left out so a held phone's history window
            // can still be set.
            if (!nome.equals("chat.history") && (nome.startsWith("chat.") || nome.startsWith("chess.")
                    || nome.startsWith("games.") || nome.endsWith(".share.chat"))) {
                // Reads and views on another phone are refused without a notice.
                rota.setValue(soNoProprio(rota.getValue(), !nome.endsWith(".read") && !nome.endsWith(".view")));
            }
        }
        // The table is made immutable once every wrapper is in place.
        return Map.copyOf(rotas);
    }
}
