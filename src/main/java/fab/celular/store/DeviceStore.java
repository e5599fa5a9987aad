/*
 * Loads, saves and serves the phone's whole world state. It holds one image vault, six per-feature
 * stores that share a single profile store, and a map of Tetris scores. Load brings the vault up
 * first and exposes it through ImageVault.emCarga so the other stores can turn images into
 * references. Each store then loads inside its own guard, and the static discard counter decides
 * whether the next get copies the raw file aside. Save writes every store first and only then
 * prunes and writes the vault, so images still referenced anywhere in the saved tree are kept.
 */
package fab.celular.store;

import fab.celular.CelularConfig;
import fab.celular.CelularMod;
import fab.celular.data.DeviceView;
import fab.celular.data.SearchResult;
import fab.celular.data.UserProfile;
import fab.celular.data.chat.ChatGroup;
import fab.celular.data.games.TetrisStats;
import fab.celular.data.legacychat.LegacyChatView;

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

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.class_4284;
import net.minecraft.class_5218;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

/**
 * Extends class_18 and supplies a constructor, a static load and method_75, which fills the root
 * compound when the server saves.
 */
public class DeviceStore extends class_18 {
    private static final String NOME_ARQUIVO = "celular_data";
    private static final String K_TETRIS = "jogos.tetris";
    private static final String K_DONO = "dono";

    /**
     * Created before the stores that may reference its images; it is saved last in method_75.
     */
    private final ImageVault cofre = new ImageVault();
    private final ProfileStore perfis = new ProfileStore();
    private final ChatStore chat = new ChatStore(perfis);
    private final SocialStore social = new SocialStore(perfis);
    private final MediaStore midia = new MediaStore(perfis);
    private final NotesStore notas = new NotesStore(perfis);
    private final ChessStore xadrez = new ChessStore(perfis);
    /**
     * Keyed by owner UUID; a duplicate owner in saved data keeps the entry read later.
     */
    private final Map<UUID, TetrisStats> tetris = new LinkedHashMap<>();

    // Entradas e stores descartados na carga em andamento; compartilhado com os loads dos stores.
    private static int descartes;
    // Carga com perdas: o próximo get guarda uma cópia do arquivo original.
    private boolean cargaSuspeita;
    private static final class_4284 CONSERTOS = class_4284.field_45082;

    /**
     * Asks the overworld's data storage for the instance named NOME_ARQUIVO, building it with load
     * when a file exists or with the constructor otherwise.
     */
    public static DeviceStore get(MinecraftServer server) {
        DeviceStore mundo = server.method_30002().method_17983().method_17924(
                new class_18.class_8645(DeviceStore::new, DeviceStore::load, CONSERTOS), NOME_ARQUIVO);
        // O load não tem o servidor; a cópia do arquivo é feita aqui, uma vez, depois de uma carga com perdas.
        if (mundo.cargaSuspeita) {
            // Cleared before copying, so only the first get after a lossy load makes a copy, even
            // if the copy fails.
            mundo.cargaSuspeita = false;
            guardarCopiaDoArquivo(server);
        }
        return mundo;
    }

    /**
     * Resets the static counter first, so cargaSuspeita reflects only this load's losses.
     */
    public static DeviceStore load(class_2487 raiz, class_7225.class_7874 registros) {
        DeviceStore mundo = new DeviceStore();
        descartes = 0;
        // O cofre sobe primeiro para os demais stores converterem imagens em referências durante a carga.
        tentarDeposito("image vault", () -> mundo.cofre.carregar(raiz));
        ImageVault.emCarga(mundo.cofre);
        try {
            // Cada store carrega isolado: uma falha não impede os outros.
            tentarDeposito("profiles", () -> mundo.perfis.carregar(raiz));
            tentarDeposito("messages", () -> mundo.chat.carregar(raiz));
            tentarDeposito("social", () -> mundo.social.carregar(raiz));
            tentarDeposito("gallery", () -> mundo.midia.carregar(raiz));
            tentarDeposito("notes", () -> mundo.notas.carregar(raiz));
            tentarDeposito("chess", () -> mundo.xadrez.carregar(raiz));
            // Tetris entries without an owner UUID are skipped silently and are not counted as
            // discards.
            for (class_2520 bruto : raiz.method_10554(K_TETRIS, 10)) {
                if (bruto instanceof class_2487 item && item.method_25928(K_DONO)) {
                    TetrisStats placar = tentar("tetris score", () -> TetrisStats.load(item));
                    if (placar != null) {
                        mundo.tetris.put(item.method_25926(K_DONO), placar);
                    }
                }
            }
        } catch (Throwable falha) {
            // Falha fora dos escudos: o que já carregou fica, e a perda é registrada.
            descartes++;
            // Can be reached by a non-runtime Throwable from the guarded store loads, or by any
            // failure in the Tetris loop outside tentar; the counter bump still triggers the file
            // copy.
            CelularMod.LOGGER.error("[Modern Phone] phone state loading stopped halfway", falha);
        } finally {
            // Clears the vault pointer even after a failure, so later naCarga calls fall back to
            // plain text or base64 instead of writing into this instance.
            ImageVault.emCarga(null);
        }
        // Not saved; it only lives until the next get reads it.
        mundo.cargaSuspeita = descartes > 0;
        return mundo;
    }

    // Uma entrada torta é descartada e contada; as vizinhas seguem carregando.
    static <T> T tentar(String oQue, Supplier<T> leitura) {
        try {
            return leitura.get();
        } catch (RuntimeException falha) {
            descartes++;
            CelularMod.LOGGER.warn("[Modern Phone] entry discarded while loading ({}): {}", oQue, falha.toString());
            return null;
        }
    }

    /**
     * Unlike tentar, a failure here drops whatever that store had not read yet, so the store's
     * data may be partial.
     */
    private static void tentarDeposito(String oQue, Runnable carga) {
        try {
            carga.run();
        } catch (RuntimeException falha) {
            descartes++;
            CelularMod.LOGGER.error("[Modern Phone] store '{}' failed to load: {}", oQue, falha.toString());
        }
    }

    private static void guardarCopiaDoArquivo(MinecraftServer server) {
        // The path is the world root's data folder plus celular_data.dat; no copy is made when
        // that file does not exist.
        Path original = server.method_27050(class_5218.field_24188).resolve("data").resolve(NOME_ARQUIVO + ".dat");
        // The millisecond timestamp keeps copies from separate loads apart, for example
        // celular_data.dat.corrupted-1700000000000.
        Path copia = original.resolveSibling(NOME_ARQUIVO + ".dat.corrupted-" + System.currentTimeMillis());
        try {
            if (!Files.exists(original)) {
                return;
            }
            Files.copy(original, copia, StandardCopyOption.REPLACE_EXISTING);
            CelularMod.LOGGER.error("[Modern Phone] phone data load lost entries; the original file was copied to {}", copia);
        } catch (IOException falha) {
            CelularMod.LOGGER.error("[Modern Phone] phone data load lost entries and the backup copy failed: {}", falha.toString());
        }
    }

    @Override
    public class_2487 method_75(class_2487 raiz, class_7225.class_7874 registros) {
        // All stores must write before the live-reference scan below, or images used only by a
        // store written later would look orphaned and be dropped.
        perfis.gravar(raiz);
        chat.gravar(raiz);
        social.gravar(raiz);
        midia.gravar(raiz);
        notas.gravar(raiz);
        xadrez.gravar(raiz);
        class_2499 placares = new class_2499();
        for (Map.Entry<UUID, TetrisStats> placar : tetris.entrySet()) {
            class_2487 item = placar.getValue().save();
            item.method_25927(K_DONO, placar.getKey());
            placares.add(item);
        }
        raiz.method_10566(K_TETRIS, placares);
        // Imagens do cofre que nenhum texto do nbt referencia mais são descartadas antes de gravar.
        cofre.recolher(ImageVault.vivasEm(raiz));
        cofre.gravar(raiz);
        return raiz;
    }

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

    public ImageVault cofre() {
        return cofre;
    }

    public NotesStore notas() {
        return notas;
    }

    public ChessStore xadrez() {
        return xadrez;
    }

    /**
     * Flags the store as changed every time, even when the profile already existed.
     */
    public UserProfile getOrCreateProfile(class_3222 jogador) {
        UserProfile perfil = perfis.paraJogador(jogador);
        method_80();
        return perfil;
    }

    public boolean hasProfile(UUID ownerId) {
        return perfis.registrado(ownerId);
    }

    public Optional<UserProfile> profile(UUID ownerId) {
        return perfis.porId(ownerId);
    }

    public Optional<UserProfile> profileByNumber(String number) {
        return perfis.porNumero(number);
    }

    public Optional<ChatGroup> chatGroup(UUID groupId) {
        return chat.grupo(groupId);
    }

    public UserProfile createBot(String nome, long gameTime) {
        UserProfile bot = perfis.criarBot(nome, gameTime);
        method_80();
        return bot;
    }

    public TetrisStats tetris(UUID donoId) {
        return tetris.getOrDefault(donoId, TetrisStats.EMPTY);
    }

    /**
     * Creates the player's profile if needed, then replaces the score with the result of submit.
     * It always returns true.
     */
    public boolean registrarPartida(class_3222 jogador, int pontos, int linhas) {
        perfis.paraJogador(jogador);
        UUID quem = jogador.method_5667();
        tetris.put(quem, tetris(quem).submit(pontos, linhas));
        return true;
    }

    // Moderador só com o modo espião ligado na config e permissão de nível 2.
    public static boolean ehModerador(class_3222 jogador) {
        return CelularConfig.spyMode() && jogador.method_5687(2);
    }

    public DeviceView snapshotFor(class_3222 jogador) {
        return snapshotFor(jogador, SearchResult.EMPTY, null);
    }

    public DeviceView snapshotFor(class_3222 jogador, SearchResult busca) {
        return snapshotFor(jogador, busca, null);
    }

    // Com donoAlternativo, monta a tela do aparelho de outro dono.
    public DeviceView snapshotFor(class_3222 jogador, SearchResult busca, UUID donoAlternativo) {
        // When the alternate owner has no profile, the fallback builds the viewer's own profile,
        // so the screen shows the viewer rather than an empty device.
        UUID donoId = donoAlternativo != null ? donoAlternativo : jogador.method_5667();
        UserProfile dono = perfis.porId(donoId).orElseGet(() -> getOrCreateProfile(jogador));
        boolean moderador = ehModerador(jogador);
        // The chat panel receives the viewer's moderator flag and the current world time; the
        // other panels depend only on the owner.
        DeviceView retrato = dono.snapshot(true, perfis.quantidade(), busca,
                chat.painel(dono.ownerId(), moderador, jogador.method_51469().method_8510()),
                social.painel(dono.ownerId()), midia.galeria(dono.ownerId()), notas.painel(dono.ownerId()),
                LegacyChatView.EMPTY, tetris(dono.ownerId()),
                midia.pintura(dono.ownerId()), xadrez.painel(dono.ownerId()), moderador);
        // Para o moderador, a agenda automática acompanha o dono exibido.
        if (moderador) {
            retrato = retrato.comAgendaAutomaticaDe(perfis.mapa(), dono.ownerId());
        }
        // Online contacts come from players connected right now; perfis::registrado lets the view
        // tell which ids are known profiles.
        return retrato.withOnlineContacts(conectados(jogador), perfis::registrado);
    }

    private static Set<UUID> conectados(class_3222 jogador) {
        Set<UUID> online = new HashSet<>();
        for (class_3222 presente : jogador.field_13995.method_3760().method_14571()) {
            online.add(presente.method_5667());
        }
        return online;
    }
}
