package com.lanvotro.store;

import com.lanvotro.CelularConfig;
import com.lanvotro.CelularMod;
import com.lanvotro.data.DeviceView;
import com.lanvotro.data.SearchResult;
import com.lanvotro.data.UserProfile;
import com.lanvotro.data.chat.ChatGroup;
import com.lanvotro.data.games.TetrisStats;
import com.lanvotro.data.legacychat.LegacyChatView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Fachada do estado salvo no mundo ({@code celular_data.dat}). Guarda cada
 * pedaço no seu depósito e conversa com o resto do mod.
 */
public class DeviceStore extends SavedData {

    private static final String NOME_ARQUIVO = "celular_data";

    // Chaves do placar do Tetris; as demais ficam com cada depósito.
    private static final String K_TETRIS = "jogos.tetris";
    private static final String K_DONO = "dono";

    private final ImageVault cofre = new ImageVault();
    private final ProfileStore perfis = new ProfileStore();
    private final ChatStore chat = new ChatStore(perfis);
    private final SocialStore social = new SocialStore(perfis);
    private final MediaStore midia = new MediaStore(perfis);

    private final NotesStore notas = new NotesStore(perfis);

    private final ChessStore xadrez = new ChessStore(perfis);
    /** Placar do Tetris: um por jogador. */
    private final Map<UUID, TetrisStats> tetris = new LinkedHashMap<>();

    /**
     * Entradas descartadas durante a carga atual. A carga segue; quem leu
     * conta aqui.
     */
    private static int descartes;

    /**
     * Marca a carga que perdeu conteúdo, para o get guardar uma cópia do
     * arquivo original. Volta a false depois da cópia.
     */
    private boolean cargaSuspeita;

    private static final DataFixTypes CONSERTOS = DataFixTypes.SAVED_DATA_RANDOM_SEQUENCES;

    /**
     * The file lives in the overworld data storage only, so every dimension shares a single phone
     * state.
     */
    public static DeviceStore get(MinecraftServer server) {
        DeviceStore mundo = server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(DeviceStore::new, DeviceStore::load, CONSERTOS),
                        NOME_ARQUIVO);
        // The flag is cleared before the copy, so the backup is taken once per load rather than on
        // every get call.
        if (mundo.cargaSuspeita) {
            mundo.cargaSuspeita = false;
            guardarCopiaDoArquivo(server);
        }
        return mundo;
    }

    /**
     * Counting discards is static, so it is reset here at the start of each load, and two loads
     * must never run at the same time.
     */
    public static DeviceStore load(CompoundTag data, HolderLookup.Provider registries) {
        DeviceStore mundo = new DeviceStore();
        descartes = 0;
        // O cofre vai primeiro: os outros depósitos o leem na carga.
        tentarDeposito("image vault", () -> mundo.cofre.carregar(data));
        // From here on, store loaders can push old PNG fields and byte arrays into this vault
        // through ImageVault.naCarga.
        ImageVault.emCarga(mundo.cofre);
        try {
            tentarDeposito("profiles", () -> mundo.perfis.carregar(data));
            tentarDeposito("messages", () -> mundo.chat.carregar(data));
            tentarDeposito("social", () -> mundo.social.carregar(data));
            tentarDeposito("gallery", () -> mundo.midia.carregar(data));
            tentarDeposito("notes", () -> mundo.notas.carregar(data));
            tentarDeposito("chess", () -> mundo.xadrez.carregar(data));
            // Tetris scores without a UUID owner are skipped without being counted; an entry whose
            // parse throws is counted and dropped.
            for (Tag bruto : data.getList(K_TETRIS, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                if (bruto instanceof CompoundTag item && item.hasUUID(K_DONO)) {
                    TetrisStats placar = tentar("tetris score", () -> TetrisStats.load(item));
                    if (placar != null) {
                        mundo.tetris.put(item.getUUID(K_DONO), placar);
                    }
                }
            }
        } catch (Throwable falha) {
            // Erro fora de item, que não dá para isolar num depósito.
            // A carga segue com o que já foi lido; descartes > 0 faz o get
            // copiar o arquivo original.
            descartes++;
            CelularMod.LOGGER.error("[Modern Phone] phone state loading stopped halfway", falha);
        } finally {
            // This always clears the static vault, even after a failure, so a later naCarga
            // outside a load does not write into a stale vault.
            ImageVault.emCarga(null);
        }
        // Any discard, whether of an item, a store or the whole load, marks the load so get keeps
        // a copy of the file on disk.
        mundo.cargaSuspeita = descartes > 0;
        return mundo;
    }

    /**
     * Lê um item isolado: se uma entrada de um depósito estiver fora do
     * formato atual (mod antigo, arquivo mexido), descarta essa entrada e
     * mantém todo o resto.
     */
    static <T> T tentar(String oQue, Supplier<T> leitura) {
        try {
            return leitura.get();
        } catch (RuntimeException falha) {
            descartes++;
            CelularMod.LOGGER.warn("[Modern Phone] entry discarded while loading ({}): {}",
                    oQue, falha.toString());
            return null;
        }
    }

    /** Deposito isolado: um erro nao pula a carga dos depositos que vem depois. */
    private static void tentarDeposito(String oQue, Runnable carga) {
        try {
            carga.run();
        } catch (RuntimeException falha) {
            descartes++;
            CelularMod.LOGGER.error("[Modern Phone] store '{}' failed to load: {}", oQue, falha.toString());
        }
    }

    /**
     * The copy name uses the millisecond clock, so repeated failures never overwrite an earlier
     * backup.
     */
    private static void guardarCopiaDoArquivo(MinecraftServer server) {
        java.nio.file.Path original = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve(NOME_ARQUIVO + ".dat");
        java.nio.file.Path copia = original.resolveSibling(
                NOME_ARQUIVO + ".dat.corrupted-" + System.currentTimeMillis());
        try {
            // When there is no file on disk there is nothing to copy, and the copy is skipped with
            // no log line.
            if (!Files.exists(original)) {
                return;
            }
            Files.copy(original, copia, StandardCopyOption.REPLACE_EXISTING);
            CelularMod.LOGGER.error("[Modern Phone] phone data load lost entries; the original file was copied to {}", copia);
        } catch (IOException falha) {
            CelularMod.LOGGER.error("[Modern Phone] phone data load lost entries and the backup copy failed: {}",
                    falha.toString());
        }
    }

    @Override
    public CompoundTag save(CompoundTag data, HolderLookup.Provider registries) {
        // Every other store is written before the vault is collected, because the scan of live
        // images reads the tag being built here.
        perfis.gravar(data);
        chat.gravar(data);
        social.gravar(data);
        midia.gravar(data);
        notas.gravar(data);
        xadrez.gravar(data);
        net.minecraft.nbt.ListTag placares = new net.minecraft.nbt.ListTag();
        for (Map.Entry<UUID, TetrisStats> placar : tetris.entrySet()) {
            CompoundTag item = placar.getValue().save();
            item.putUUID(K_DONO, placar.getKey());
            placares.add(item);
        }
        data.put(K_TETRIS, placares);
        // Recolhe antes de gravar: uma imagem que ninguem mais aponta (foto
        // apagada, troca de avatar) nao volta a cada save do mundo.
        cofre.recolher(ImageVault.vivasEm(data));
        cofre.gravar(data);
        return data;
    }

    // --- Acesso aos depósitos, para o resto do mod ---

    public ProfileStore perfis() {
        return perfis;
    }

    public ChatStore chat() {
        return chat;
    }

    public SocialStore social() {
        return social;
    }

    public MediaStore midia() {
        return midia;
    }

    /** Quem fala com o deposito so por bytes passa por aqui. */
    public ImageVault cofre() {
        return cofre;
    }

    public NotesStore notas() {
        return notas;
    }

    public ChessStore xadrez() {
        return xadrez;
    }

    // --- A API pública ---

    public UserProfile getOrCreateProfile(ServerPlayer jogador) {
        UserProfile perfil = perfis.paraJogador(jogador);
        setDirty();
        return perfil;
    }

    public boolean hasProfile(UUID ownerId) {
        return perfis.registrado(ownerId);
    }

    public Optional<UserProfile> profile(UUID ownerId) {
        return perfis.porId(ownerId);
    }

    /** Consulta por número. */
    public Optional<UserProfile> profileByNumber(String number) {
        return perfis.porNumero(number);
    }

    /** Grupo pelo id. */
    public Optional<ChatGroup> chatGroup(UUID groupId) {
        return chat.grupo(groupId);
    }

    public UserProfile createBot(String displayName, long gameTime) {
        UserProfile bot = perfis.criarBot(displayName, gameTime);
        setDirty();
        return bot;
    }

    public TetrisStats tetris(UUID donoId) {
        return tetris.getOrDefault(donoId, TetrisStats.EMPTY);
    }

    /** Contabiliza uma partida do Tetris; só o placar é guardado. */
    public boolean registrarPartida(ServerPlayer jogador, int pontos, int linhas) {
        perfis.paraJogador(jogador);
        UUID quem = jogador.getUUID();
        tetris.put(quem, tetris(quem).submit(pontos, linhas));
        return true;
    }

    /** Se este jogador pode abrir o celular de qualquer um (modo espião). */
    public static boolean ehModerador(ServerPlayer jogador) {
        return CelularConfig.spyMode() && jogador.hasPermissions(2);
    }

    // --- O "DTO global": monta a visão de um celular ---

    public DeviceView snapshotFor(ServerPlayer jogador) {
        return snapshotFor(jogador, SearchResult.EMPTY, null);
    }

    /** Monta a tela do jogador com os resultados de busca dele. */
    public DeviceView snapshotFor(ServerPlayer jogador, SearchResult busca) {
        return snapshotFor(jogador, busca, null);
    }

    /**
     * Mesmo snapshotFor, mas podendo montar a tela de outro celular
     * ({@code donoAlternativo}).
     */
    public DeviceView snapshotFor(ServerPlayer jogador, SearchResult busca, UUID donoAlternativo) {
        UUID donoId = donoAlternativo != null ? donoAlternativo : jogador.getUUID();
        // If the other owner has no profile, the view falls back to the viewer's own profile,
        // which is created if missing.
        UserProfile dono = perfis.porId(donoId).orElseGet(() -> getOrCreateProfile(jogador));
        boolean moderador = ehModerador(jogador);

        DeviceView retrato = dono.snapshot(
                true,
                perfis.quantidade(),
                busca,
                chat.painel(dono.ownerId(), moderador, jogador.serverLevel().getGameTime()),
                social.painel(dono.ownerId()),
                midia.galeria(dono.ownerId()),
                notas.painel(dono.ownerId()),
                LegacyChatView.EMPTY,
                tetris(dono.ownerId()),
                midia.pintura(dono.ownerId()),
                xadrez.painel(dono.ownerId()),
                moderador);
        // Only moderators get the automatic contact list built from every registered profile.
        if (moderador) {
            retrato = retrato.comAgendaAutomaticaDe(perfis.mapa(), dono.ownerId());
        }
        return retrato.withOnlineContacts(conectados(jogador), perfis::registrado);
    }

    /** Quem está jogando agora. */
    private static java.util.Set<UUID> conectados(ServerPlayer jogador) {
        java.util.Set<UUID> online = new java.util.HashSet<>();
        for (ServerPlayer presente : jogador.server.getPlayerList().getPlayers()) {
            online.add(presente.getUUID());
        }
        return online;
    }
}
