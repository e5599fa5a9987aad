package fab.celular.server;

import fab.celular.CelularMod;
import fab.celular.data.music.SongEvents;
import fab.celular.net.SongBroadcastPacket;
import fab.celular.net.SongChunkPacket;
import fab.celular.plataforma.Plataforma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side audio relay: caches uploaded songs by id and forwards playback events
 * to nearby clients. New listeners are picked up within {@value #RAIO} blocks
 * (squared distance {@value #RAIO2}) of the source, in the source's dimension.
 * Cached songs expire 30 minutes after their last upload or play.
 */
public final class SongRelay {
    private SongRelay() {
    }

    private static final double RAIO = 48;
    /**
     * Compared against squared distances so that no square root is needed per player.
     */
    private static final double RAIO2 = RAIO * RAIO;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, measured on the wall clock and not in ticks.
     */
    private static final long VALIDADE_MS = 30L * 60 * 1000;

    /**
     * Minimum ticks between the starts of two uploads from the same player.
     */
    private static final long ESPERA_ENVIO = 600;
    /**
     * Minimum wait between consecutive PLAY START commands. Rejected commands do not
     * reset the timer.
     */
    private static final long ESPERA_COMANDO = 20;
    /**
     * Minimum wait after a START that was actually played (5 seconds).
     */
    private static final long ESPERA_TOCAR = 5 * 20;

    /**
     * Enforced by CACHE.removeEldestEntry. Because the map is in access order, reads through get
     * also count as use.
     */
    private static final int MAX_MUSICAS = 128;

    /**
     * Ticks between the play command and the start of playback.
     */
    private static final int ATRASO_INICIO = 20;
    /**
     * Period of the listener sweep (1 s = 20 ticks).
     */
    private static final int PERIODO_VARREDURA = 20;

    /**
     * expiraEm is a System.currentTimeMillis() deadline. Expired entries are removed by
     * vivaNoCache on lookup and by limparCache once a second.
     */
    private record Musica(byte[] eventos, long expiraEm) {
    }

    /**
     * One slot per chunk index. recebidos counts only filled slots, so a repeated chunk is not
     * counted twice.
     */
    private static final class Montagem {
        private final long id;
        private final byte[][] pedacos;
        private int recebidos;

        private Montagem(long id, int total) {
            this.id = id;
            this.pedacos = new byte[total][];
        }
    }

    /**
     * A running playback session.
     */
    private static final class Sessao {
        private final UUID fonte;
        private final long id;
        private final String nome;
        private final byte[] eventos;
        private final long tickInicio;
        private final long tickFim;
        private final int volume;
        private final class_5321<class_1937> dimensao;
        /**
         * UUIDs already sent this session's start packet. A player is announced to only once while
         * in the set.
         */
        private final Set<UUID> ouvintes = new HashSet<>();

        private Sessao(UUID fonte, long id, String nome, byte[] eventos,
                       long tickInicio, int volume, class_5321<class_1937> dimensao) {
            this.fonte = fonte;
            this.id = id;
            this.nome = nome;
            this.eventos = eventos;
            this.tickInicio = tickInicio;
            // Ends 40 ticks after the events' own duration. serverTick stops sessions past
            // tickFim, and until then a repeated PLAY of the same id is ignored.
            this.tickFim = tickInicio + SongEvents.duracaoTicks(eventos) + 40;
            this.volume = volume;
            this.dimensao = dimensao;
        }
    }

    /**
     * Uploaded songs by id; the least recently used is dropped past {@value #MAX_MUSICAS}.
     */
    private static final Map<Long, Musica> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Musica> maisVelha) {
            // Runs after each put. The 129th entry evicts the least recently accessed song.
            return size() > MAX_MUSICAS;
        }
    };
    /**
     * Uploads in progress, per player.
     */
    private static final Map<UUID, Montagem> MONTAGENS = new HashMap<>();
    /**
     * Tick times are read from the player's level and kept per player. playerLeft clears them.
     */
    private static final Map<UUID, Long> ULTIMO_ENVIO = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO_COMANDO = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO_TOCAR = new HashMap<>();
    /**
     * Last song id refused by the upload cooldown, per player.
     */
    private static final Map<UUID, Long> RECUSADA_POR_COTA = new HashMap<>();
    /**
     * At most one session per source player. A new PLAY ends the old one through parar.
     */
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();

    /**
     * Upload from a player. Chunks with the same {@code songId} accumulate; once complete,
     * they are checked and cached.
     */
    public static void chunk(class_3222 jogador, long id, int indice, int total, byte[] dados) {
        // Bounds are checked before anything is allocated: 1..MAX_PEDACOS chunks, an index inside
        // total, and 1..MAX_PEDACO bytes per chunk.
        if (total <= 0 || total > SongChunkPacket.MAX_PEDACOS
                || indice < 0 || indice >= total
                || dados == null || dados.length == 0 || dados.length > SongChunkPacket.MAX_PEDACO) {
            return;
        }
        // Limits the aggregate upload size.
        if (total * (long) SongChunkPacket.MAX_PEDACO > 34096L) {
            // With MAX_PEDACO = 4096, 8 chunks (32768) pass and 9 chunks (36864) are dropped here.
            return;
        }
        UUID quem = jogador.method_5667();
        // Chunk 0 opens an upload, and later indexes only add to it. The cache and cooldown checks
        // run once per upload, here.
        if (indice == 0) {
            long agora = jogador.method_51469().method_8510();
            Long ultimo = ULTIMO_ENVIO.get(quem);
            // Checked before the cooldown, so resending a song the server still holds neither
            // waits nor restarts the timer.
            if (vivaNoCache(id)) {
                // Already cached: no upload and no cooldown.
                MONTAGENS.remove(quem);
                return;
            }
            // 600 ticks = 30 s. The refused id is remembered so that controle can skip its "no
            // longer on the server" notice for that song.
            if (ultimo != null && agora - ultimo < ESPERA_ENVIO) {
                MONTAGENS.remove(quem);
                RECUSADA_POR_COTA.put(quem, id);
                // Rounds up to whole seconds: with 590 ticks left, 590 / 20 + 1 = 30 s.
                DeviceService.notice(jogador, "Wait " + ((ESPERA_ENVIO - (agora - ultimo)) / 20 + 1) + "s before sending another song.");
                return;
            }
            // The timer starts at chunk 0, so the cooldown counts from the start of each upload
            // and not from its completion. Any earlier partial upload is replaced.
            ULTIMO_ENVIO.put(quem, agora);
            RECUSADA_POR_COTA.remove(quem);
            MONTAGENS.put(quem, new Montagem(id, total));
        }
        Montagem montagem = MONTAGENS.get(quem);
        // Drops chunks for another id or with no open upload. The length check covers an index
        // that is valid for this packet's total but not for the stored one.
        if (montagem == null || montagem.id != id || indice >= montagem.pedacos.length) {
            return;
        }
        // A repeated index keeps the first data and does not advance recebidos.
        if (montagem.pedacos[indice] == null) {
            montagem.pedacos[indice] = dados;
            montagem.recebidos++;
        }
        if (montagem.recebidos == montagem.pedacos.length) {
            // Removed before storing, so a failed check still ends this upload.
            MONTAGENS.remove(quem);
            guardar(jogador, montagem);
        }
    }

    /**
     * Concatenates, validates, and stores a complete upload. Oversized data is dropped
     * silently; invalid data is reported to the sender and never cached.
     */
    private static void guardar(class_3222 jogador, Montagem montagem) {
        int tamanho = 0;
        for (byte[] pedaco : montagem.pedacos) {
            tamanho += pedaco.length;
        }
        // The same 30000-byte cap as SongBroadcastPacket's events field, so a cached song fits in
        // one broadcast.
        if (tamanho > 30000) {
            return;
        }
        byte[] fita = new byte[tamanho];
        int pos = 0;
        for (byte[] pedaco : montagem.pedacos) {
            System.arraycopy(pedaco, 0, fita, pos, pedaco.length);
            pos += pedaco.length;
        }
        // The id must equal SongEvents.assinatura of the data. A mismatch is rejected the same way
        // as invalid data.
        if (!SongEvents.valido(fita)
                || SongEvents.assinatura(fita) != montagem.id) {
            CelularMod.LOGGER.debug("[Modern Phone] song from {} rejected: invalid song data",
                    jogador.method_7334().getName());
            DeviceService.notice(jogador, "This song failed the server check.");
            return;
        }
        // Expiry counts from now. This put may evict the least recently used song.
        CACHE.put(montagem.id, new Musica(fita, System.currentTimeMillis() + VALIDADE_MS));
    }

    private static boolean vivaNoCache(long id) {
        // get counts as an access and moves the entry to most recent, even when it then turns out
        // to be expired and is removed.
        Musica musica = CACHE.get(id);
        if (musica == null) {
            return false;
        }
        if (musica.expiraEm() < System.currentTimeMillis()) {
            CACHE.remove(id);
            return false;
        }
        return true;
    }

    /**
     * Play/stop request from a player. A PLAY START finds nearby players on the source's
     * dimension and announces playback to them. Interactions are rate-limited
     * per starting player and fail if the cached song has expired.
     */
    public static void controle(class_3222 jogador, long id, String nome, int volume, boolean tocar) {
        UUID quem = jogador.method_5667();
        long agora = jogador.method_51469().method_8510();
        // STOP is never rate-limited.
        if (!tocar) {
            parar(quem, jogador.field_13995);
            return;
        }
        Sessao atual = SESSOES.get(quem);
        // A repeated PLAY of the song already playing does nothing and touches no timer, until
        // that session's tickFim.
        if (atual != null && atual.id == id && agora <= atual.tickFim) {
            return;
        }
        Long ultimo = ULTIMO_COMANDO.get(quem);
        // A command within 20 ticks of the last accepted one does not move ULTIMO_COMANDO, so
        // repeating it cannot keep pushing the wait out.
        boolean martelou = ultimo != null && agora - ultimo < ESPERA_COMANDO;
        if (!martelou) {
            ULTIMO_COMANDO.put(quem, agora);
        }
        Long ultimoTocar = ULTIMO_TOCAR.get(quem);
        // The wait is the larger of the 100-tick play wait and, for an early command, the 20-tick
        // command wait. Example: 30 ticks after a play, 100 − 30 = 70, shown as "Wait 4s".
        long falta = ultimoTocar == null ? 0 : ESPERA_TOCAR - (agora - ultimoTocar);
        if (martelou) {
            falta = Math.max(falta, ESPERA_COMANDO - (agora - ultimo));
        }
        if (falta > 0) {
            // Any refused PLAY also ends the player's current session.
            parar(quem, jogador.field_13995);
            DeviceService.notice(jogador, "Wait " + (falta / 20 + 1) + "s before playing another song.");
            return;
        }
        if (!vivaNoCache(id)) {
            parar(quem, jogador.field_13995);
            // No notice is sent when the missing song is the one the upload cooldown refused,
            // because the cooldown notice already went out.
            Long recusada = RECUSADA_POR_COTA.get(quem);
            if (recusada == null || recusada != id) {
                DeviceService.notice(jogador, "That song is no longer on the server — play it again to resend it.");
            }
            return;
        }
        // The play wait starts only when playback is actually accepted.
        ULTIMO_TOCAR.put(quem, agora);
        Musica musica = CACHE.get(id);
        // Playing renews the 30-minute expiry, and this put also marks the song most recently
        // used.
        CACHE.put(id, new Musica(musica.eventos(), System.currentTimeMillis() + VALIDADE_MS));
        // Ends any earlier session of this player, which sends its listeners a stop, before the
        // new session is registered.
        parar(quem, jogador.field_13995);
        // Playback begins at a shared tick ATRASO_INICIO (20) ticks after the command. Volume is
        // clamped to 0..100.
        Sessao sessao = new Sessao(quem, id, recortar(nome), musica.eventos(),
                agora + ATRASO_INICIO, Math.max(0, Math.min(100, volume)),
                jogador.method_37908().method_27983());
        SESSOES.put(quem, sessao);
        espalhar(jogador.method_51469(), jogador, sessao);
    }

    private static void parar(UUID fonte, MinecraftServer servidor) {
        Sessao sessao = SESSOES.remove(fonte);
        if (sessao == null) {
            return;
        }
        // A stop is the same packet type with an empty name, zero start and volume, and no events.
        SongBroadcastPacket fim = new SongBroadcastPacket(fonte, sessao.id, "", 0, 0, new byte[0]);
        for (UUID ouvinte : sessao.ouvintes) {
            class_3222 alvo = servidor.method_3760().method_14602(ouvinte);
            if (alvo != null) {
                Plataforma.enviarAoJogador(alvo, fim);
            }
        }
    }

    /**
     * Once a second: ends finished sessions, stops listeners who moved away and adds
     * players entering range.
     */
    public static void serverTick(MinecraftServer servidor) {
        // Works only on ticks divisible by 20, once a second. The cache is swept even when there
        // are no sessions.
        if (servidor.method_3780() % PERIODO_VARREDURA != 0) {
            return;
        }
        limparCache();
        if (SESSOES.isEmpty()) {
            return;
        }
        // Ended sessions are stopped after the loop, because parar removes entries from SESSOES.
        List<UUID> mortas = new ArrayList<>();
        for (Sessao sessao : SESSOES.values()) {
            class_3222 fonte = servidor.method_3760().method_14602(sessao.fonte);
            // A session ends when its source has left, changed dimension or passed tickFim.
            if (fonte == null || !fonte.method_37908().method_27983().equals(sessao.dimensao)
                    || fonte.method_51469().method_8510() > sessao.tickFim) {
                mortas.add(sessao.fonte);
                continue;
            }
            SongBroadcastPacket fim = new SongBroadcastPacket(sessao.fonte, sessao.id, "", 0, 0, new byte[0]);
            // Listeners are dropped only beyond 72 blocks, wider than the join radius.
            sessao.ouvintes.removeIf(ouvinteId -> {
                class_3222 ouvinte = servidor.method_3760().method_14602(ouvinteId);
                if (ouvinte == null || !ouvinte.method_37908().method_27983().equals(sessao.dimensao)
                        || ouvinte.method_5858(fonte) > 5184.0) {
                    if (ouvinte != null) {
                        // Only players still online can be sent the stop, but every player matched
                        // here leaves the set.
                        Plataforma.enviarAoJogador(ouvinte, fim);
                    }
                    return true;
                }
                return false;
            });
            // Adds newcomers within RAIO. A player dropped earlier is re-added if they come back
            // in range.
            espalhar(fonte.method_51469(), fonte, sessao);
        }
        for (UUID id : mortas) {
            parar(id, servidor);
        }
    }

    /**
     * Sends the full start packet with the original tickInicio, so late joiners share the same
     * start tick. The source itself is included at distance 0.
     */
    private static void espalhar(class_3218 nivel, class_3222 fonte, Sessao sessao) {
        SongBroadcastPacket pacote = new SongBroadcastPacket(sessao.fonte, sessao.id, sessao.nome,
                sessao.tickInicio, sessao.volume, sessao.eventos);
        for (class_3222 perto : nivel.method_18456()) {
            if (sessao.ouvintes.contains(perto.method_5667()) || perto.method_5858(fonte) > RAIO2) {
                continue;
            }
            sessao.ouvintes.add(perto.method_5667());
            Plataforma.enviarAoJogador(perto, pacote);
        }
    }

    private static void limparCache() {
        long agora = System.currentTimeMillis();
        // Uses the iterator's remove while walking the entries. Iterating does not change the
        // access order.
        Iterator<Map.Entry<Long, Musica>> passeio = CACHE.entrySet().iterator();
        while (passeio.hasNext()) {
            if (passeio.next().getValue().expiraEm() < agora) {
                passeio.remove();
            }
        }
    }

    /**
     * Player left: drops their upload state, stops their song, and removes them
     * from active audiences.
     */
    public static void playerLeft(MinecraftServer servidor, UUID jogadorId) {
        MONTAGENS.remove(jogadorId);
        ULTIMO_ENVIO.remove(jogadorId);
        ULTIMO_COMANDO.remove(jogadorId);
        ULTIMO_TOCAR.remove(jogadorId);
        RECUSADA_POR_COTA.remove(jogadorId);
        // Ends the player's own session first, then removes them from other audiences without
        // sending a stop.
        parar(jogadorId, servidor);
        for (Sessao sessao : SESSOES.values()) {
            sessao.ouvintes.remove(jogadorId);
        }
    }

    /**
     * Clears all state without sending stop packets to clients.
     */
    public static void shutdown() {
        CACHE.clear();
        MONTAGENS.clear();
        ULTIMO_ENVIO.clear();
        ULTIMO_COMANDO.clear();
        ULTIMO_TOCAR.clear();
        RECUSADA_POR_COTA.clear();
        SESSOES.clear();
    }

    /**
     * Limpa o nome da música antes de anunciá-lo.
     */
    private static String recortar(String nome) {
        return SongEvents.nomeLimpo(nome);
    }

}
