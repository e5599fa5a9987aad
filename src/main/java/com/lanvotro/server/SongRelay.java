/*
 * Takes song uploads as per-player chunks, joins and checks them, and keeps each result in a
 * size-capped, expiring cache keyed by song id. A play command then opens a session for that
 * player. Every 20 ticks, serverTick sends the song to players within 48 blocks, drops listeners
 * who move away, and ends sessions whose source left or whose song finished. All state lives in
 * static maps keyed by player UUID, and playerLeft and shutdown clear it. Chunk 0 must come first,
 * and a song must be cached before controle can play it.
 */
package com.lanvotro.server;

import com.lanvotro.CelularMod;
import com.lanvotro.data.music.SongEvents;
import com.lanvotro.net.SongBroadcastPacket;
import com.lanvotro.plataforma.Plataforma;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Relays songs between players: a song is uploaded in chunks, validated and cached on the server,
 * and its playback is broadcast to the players near the source.
 */
public final class SongRelay {
    /** Radius, in blocks, within which new listeners are picked up. */
    private static final double RAIO = 48.0;
    /**
     * Squared so it compares directly with distanceToSqr: 48 × 48 = 2304.
     */
    private static final double RAIO2 = RAIO * RAIO;
    /** How long a cached song stays valid: 30 minutes. */
    private static final long VALIDADE_MS = 30L * 60_000L;

    /** Minimum ticks between two uploads by the same player. */
    private static final long ESPERA_ENVIO = 30 * 20;

    /** Minimum ticks between two play commands by the same player. */
    private static final long ESPERA_COMANDO = 20L;
    /** Minimum ticks between two songs started by the same player. */
    private static final long ESPERA_TOCAR = 5 * 20;

    private static final int MAX_MUSICAS = 128;
    /**
     * A session's start tick is the command's game time plus these 20 ticks.
     */
    private static final int ATRASO_INICIO = 20;
    /**
     * serverTick works only on ticks divisible by this value, so sweeps run once every 20 ticks.
     */
    private static final int PERIODO_VARREDURA = 20;

    /**
     * A cached song: its joined event bytes and the wall-clock millisecond time at which it
     * expires.
     */
    private record Musica(byte[] eventos, long expiraEm) {}

    /**
     * One player's upload in progress. pedacos is sized from chunk 0's total, and recebidos counts
     * the distinct slots filled so far.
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
     * A playing song. ouvintes holds every player who has been sent the broadcast, so each is sent
     * it once and is sent an end packet when dropped or stopped.
     */
    private static final class Sessao {
        private final UUID fonte;
        private final long id;
        private final String nome;
        private final byte[] eventos;
        private final long tickInicio;
        /** Tick at which the song is over, including a 40-tick tail. */
        private final long tickFim;
        private final int volume;
        private final ResourceKey<Level> dimensao;
        private final Set<UUID> ouvintes = new HashSet<>();

        private Sessao(UUID fonte, long id, String nome, byte[] eventos, long tickInicio, int volume, ResourceKey<Level> dimensao) {
            this.fonte = fonte;
            this.id = id;
            this.nome = nome;
            this.eventos = eventos;
            this.tickInicio = tickInicio;
            // Example: a 400-tick song starting at tick 1000 ends at 1000 + 400 + 40 = 1440.
            this.tickFim = tickInicio + SongEvents.duracaoTicks(eventos) + 40L;
            this.volume = volume;
            this.dimensao = dimensao;
        }
    }

    /** Access-ordered, so past {@link #MAX_MUSICAS} the least recently used song is evicted. */
    private static final Map<Long, Musica> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Musica> maisVelha) {
            // Runs after each put. Returning true drops the eldest entry, which in access order is
            // the least recently used, so the cache never holds more than 128 songs.
            return size() > MAX_MUSICAS;
        }
    };
    /**
     * Per-player maps. The ULTIMO_ maps hold the game-time tick of the last upload, the last
     * command and the last song start.
     */
    private static final Map<UUID, Montagem> MONTAGENS = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO_ENVIO = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO_COMANDO = new HashMap<>();
    private static final Map<UUID, Long> ULTIMO_TOCAR = new HashMap<>();
    /** The last song whose upload each player had refused by the upload cooldown. */
    private static final Map<UUID, Long> RECUSADA_POR_COTA = new HashMap<>();
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();

    private SongRelay() {}

    /** Reassembles a song from its chunks; malformed chunks are ignored. */
    public static void chunk(ServerPlayer jogador, long id, int indice, int total, byte[] dados) {
        // Rejects bad bounds before any state changes, so a malformed chunk leaves an assembly in
        // progress untouched.
        if (total <= 0 || total > com.lanvotro.net.SongChunkPacket.MAX_PEDACOS || indice < 0 || indice >= total || dados == null
                || dados.length == 0 || dados.length > com.lanvotro.net.SongChunkPacket.MAX_PEDACO
                || (long) total * com.lanvotro.net.SongChunkPacket.MAX_PEDACO > 34096L) {
            return;
        }
        UUID quem = jogador.getUUID();
        // Chunk 0 opens a new assembly, subject to the cache and the upload cooldown.
        if (indice == 0) {
            long agora = jogador.serverLevel().getGameTime();
            Long ultimo = ULTIMO_ENVIO.get(quem);
            // Already cached: nothing to upload.
            if (vivaNoCache(id)) {
                MONTAGENS.remove(quem);
                return;
            }
            // Example: last upload at tick 1000 and now tick 1100 leave 600 − 100 = 500 ticks,
            // shown as 500 / 20 + 1 = 26 s. The refused id is kept so that controle can skip its
            // own notice.
            if (ultimo != null && agora - ultimo < ESPERA_ENVIO) {
                MONTAGENS.remove(quem);
                RECUSADA_POR_COTA.put(quem, id);
                DeviceService.notice(jogador, "Wait " + ((ESPERA_ENVIO - (agora - ultimo)) / 20 + 1) + "s before sending another song.");
                return;
            }
            ULTIMO_ENVIO.put(quem, agora);
            RECUSADA_POR_COTA.remove(quem);
            // A new chunk 0 replaces any assembly in progress.
            MONTAGENS.put(quem, new Montagem(id, total));
        }
        Montagem montagem = MONTAGENS.get(quem);
        // Drops chunks with no assembly, with another id, or past the size set by chunk 0, so
        // chunks that arrive before chunk 0 are lost.
        if (montagem == null || montagem.id != id || indice >= montagem.pedacos.length) {
            return;
        }
        // A repeated index is ignored, so recebidos counts each slot once and the assembly
        // completes only when every slot is filled.
        if (montagem.pedacos[indice] == null) {
            montagem.pedacos[indice] = dados;
            montagem.recebidos++;
        }
        if (montagem.recebidos == montagem.pedacos.length) {
            // The assembly is removed whether or not guardar accepts the song.
            MONTAGENS.remove(quem);
            guardar(jogador, montagem);
        }
    }

    private static void guardar(ServerPlayer jogador, Montagem montagem) {
        int tamanho = 0;
        for (byte[] pedaco : montagem.pedacos) {
            tamanho += pedaco.length;
        }
        // An oversized total is dropped without a notice, before the joined array is allocated.
        if (tamanho > SongEvents.MAX_BYTES) {
            return;
        }
        byte[] fita = new byte[tamanho];
        int pos = 0;
        for (byte[] pedaco : montagem.pedacos) {
            System.arraycopy(pedaco, 0, fita, pos, pedaco.length);
            pos += pedaco.length;
        }
        // Stores the bytes only under the id that SongEvents.assinatura gives for them; any other
        // id is rejected with a notice.
        if (!SongEvents.valido(fita) || SongEvents.assinatura(fita) != montagem.id) {
            CelularMod.LOGGER.debug("[Modern Phone] song from {} rejected: invalid song data", jogador.getGameProfile().getName());
            DeviceService.notice(jogador, "This song failed the server check.");
            return;
        }
        // This put may evict the least recently used song once there are more than 128.
        CACHE.put(montagem.id, new Musica(fita, System.currentTimeMillis() + VALIDADE_MS));
    }

    private static boolean vivaNoCache(long id) {
        // In the access-ordered map, get also moves the entry to most recently used.
        Musica m = CACHE.get(id);
        if (m == null) {
            return false;
        }
        // Expired entries are removed here on lookup as well as in the periodic sweep.
        if (m.expiraEm() < System.currentTimeMillis()) {
            CACHE.remove(id);
            return false;
        }
        return true;
    }

    /**
     * @param tocar {@code false} stops the player's current song.
     */
    public static void controle(ServerPlayer jogador, long id, String nome, int volume, boolean tocar) {
        UUID quem = jogador.getUUID();
        long agora = jogador.serverLevel().getGameTime();
        if (!tocar) {
            parar(quem, jogador.server);
            return;
        }
        // The same song is still playing: nothing to do.
        Sessao atual = SESSOES.get(quem);
        // Asking again for the song already playing does nothing and touches no cooldown. Once
        // agora passes tickFim, the same id can start again.
        if (atual != null && atual.id == id && agora <= atual.tickFim) {
            return;
        }
        Long ultimo = ULTIMO_COMANDO.get(quem);
        // The command timestamp is refreshed only outside the 20-tick window, so a stream of rapid
        // commands does not keep moving the window forward.
        boolean martelou = ultimo != null && agora - ultimo < ESPERA_COMANDO;
        if (!martelou) {
            ULTIMO_COMANDO.put(quem, agora);
        }
        // Remaining wait: the play cooldown, and the command cooldown when commands come too fast.
        Long ultimoTocar = ULTIMO_TOCAR.get(quem);
        // Example: a start 60 ticks ago leaves 100 − 60 = 40 ticks, shown as 40 / 20 + 1 = 3 s.
        // With no earlier start it is 0.
        long falta = ultimoTocar == null ? 0 : ESPERA_TOCAR - (agora - ultimoTocar);
        if (martelou) {
            falta = Math.max(falta, ESPERA_COMANDO - (agora - ultimo));
        }
        if (falta > 0) {
            // A refused play also stops whatever the player was playing.
            parar(quem, jogador.server);
            DeviceService.notice(jogador, "Wait " + (falta / 20 + 1) + "s before playing another song.");
            return;
        }
        if (!vivaNoCache(id)) {
            parar(quem, jogador.server);
            // No notice when this song's upload was just refused by the cooldown; that already told the player.
            Long recusada = RECUSADA_POR_COTA.get(quem);
            // Only the id refused at upload suppresses this notice; any other missing song still
            // gets it.
            if (recusada == null || recusada != id) {
                DeviceService.notice(jogador, "That song is no longer on the server — play it again to resend it.");
            }
            return;
        }
        // The play cooldown begins only when a song actually starts.
        ULTIMO_TOCAR.put(quem, agora);
        // Playing a song renews its expiry.
        Musica musica = CACHE.get(id);
        // musica is non-null here because vivaNoCache just confirmed it. The put also marks it as
        // most recently used.
        CACHE.put(id, new Musica(musica.eventos(), System.currentTimeMillis() + VALIDADE_MS));
        // Stopping first sends the old session's listeners an end packet before the new session
        // replaces it.
        parar(quem, jogador.server);
        // Volume is clamped to 0–100, so 150 becomes 100 and −5 becomes 0.
        Sessao sessao = new Sessao(quem, id, recortar(nome), musica.eventos(), agora + ATRASO_INICIO, Math.max(0, Math.min(100, volume)), jogador.level().dimension());
        SESSOES.put(quem, sessao);
        // Reaches nearby players at once rather than at the next sweep.
        espalhar(jogador.serverLevel(), jogador, sessao);
    }

    private static void parar(UUID fonte, MinecraftServer servidor) {
        Sessao sessao = SESSOES.remove(fonte);
        if (sessao == null) {
            return;
        }
        // The end signal keeps the same source and song id but has an empty name, zero start and
        // volume, and no events. Listeners who are offline are skipped.
        SongBroadcastPacket fim = new SongBroadcastPacket(fonte, sessao.id, "", 0, 0, new byte[0]);
        for (UUID ouvinte : sessao.ouvintes) {
            ServerPlayer alvo = servidor.getPlayerList().getPlayer(ouvinte);
            if (alvo != null) {
                Plataforma.enviarAoJogador(alvo, fim);
            }
        }
    }

    public static void serverTick(MinecraftServer servidor) {
        if (servidor.getTickCount() % PERIODO_VARREDURA != 0) {
            return;
        }
        // The cache is swept even when no session is running.
        limparCache();
        if (SESSOES.isEmpty()) {
            return;
        }
        // Dead sessions are collected here and stopped after the loop. parar removes them from
        // SESSOES, and doing that while iterating its values would fail.
        List<UUID> mortas = new ArrayList<>();
        for (Sessao sessao : SESSOES.values()) {
            ServerPlayer fonte = servidor.getPlayerList().getPlayer(sessao.fonte);
            // A session ends when its source is offline, has changed dimension, or its level's
            // game time is past tickFim.
            if (fonte == null || !fonte.level().dimension().equals(sessao.dimensao) || fonte.serverLevel().getGameTime() > sessao.tickFim) {
                mortas.add(sessao.fonte);
                continue;
            }
            // Listeners are dropped, with an empty packet, only once they leave the dimension or go
            // farther than 72 blocks, beyond the radius at which new ones are picked up.
            SongBroadcastPacket fim = new SongBroadcastPacket(sessao.fonte, sessao.id, "", 0, 0, new byte[0]);
            sessao.ouvintes.removeIf(ouvinteId -> {
                ServerPlayer ouvinte = servidor.getPlayerList().getPlayer(ouvinteId);
                // 5184 is 72 squared. Listeners who went offline are removed without a packet.
                if (ouvinte == null || !ouvinte.level().dimension().equals(sessao.dimensao) || ouvinte.distanceToSqr(fonte) > 5184.0) {
                    if (ouvinte != null) {
                        Plataforma.enviarAoJogador(ouvinte, fim);
                    }
                    return true;
                }
                return false;
            });
            // After the removals, picks up players who are now within 48 blocks.
            espalhar(fonte.serverLevel(), fonte, sessao);
        }
        for (UUID id : mortas) {
            parar(id, servidor);
        }
    }

    private static void espalhar(ServerLevel nivel, ServerPlayer fonte, Sessao sessao) {
        SongBroadcastPacket pacote = new SongBroadcastPacket(sessao.fonte, sessao.id, sessao.nome, sessao.tickInicio, sessao.volume, sessao.eventos);
        for (ServerPlayer perto : nivel.players()) {
            // The source player is in its own level's player list at distance zero, so it becomes
            // a listener too.
            if (sessao.ouvintes.contains(perto.getUUID()) || perto.distanceToSqr(fonte) > RAIO2) {
                continue;
            }
            sessao.ouvintes.add(perto.getUUID());
            Plataforma.enviarAoJogador(perto, pacote);
        }
    }

    private static void limparCache() {
        long agora = System.currentTimeMillis();
        Iterator<Map.Entry<Long, Musica>> passeio = CACHE.entrySet().iterator();
        while (passeio.hasNext()) {
            // Iterator.remove lets entries be dropped during the walk without a
            // concurrent-modification failure.
            if (passeio.next().getValue().expiraEm() < agora) {
                passeio.remove();
            }
        }
    }

    /** Clears the leaving player's state, stops their song and removes them from other sessions. */
    public static void playerLeft(MinecraftServer servidor, UUID jogadorId) {
        // Removing the player's assembly and cooldowns means a returning player starts with none
        // of them.
        MONTAGENS.remove(jogadorId);
        ULTIMO_ENVIO.remove(jogadorId);
        ULTIMO_COMANDO.remove(jogadorId);
        ULTIMO_TOCAR.remove(jogadorId);
        RECUSADA_POR_COTA.remove(jogadorId);
        // Their own song ends with end packets to its listeners. In other sessions they are only
        // removed from the listener set, with no packet.
        parar(jogadorId, servidor);
        for (Sessao sessao : SESSOES.values()) {
            sessao.ouvintes.remove(jogadorId);
        }
    }

    public static void shutdown() {
        // Clears all state and sends no end packets to anyone.
        CACHE.clear();
        MONTAGENS.clear();
        ULTIMO_ENVIO.clear();
        ULTIMO_COMANDO.clear();
        ULTIMO_TOCAR.clear();
        RECUSADA_POR_COTA.clear();
        SESSOES.clear();
    }

    private static String recortar(String nome) {
        return SongEvents.nomeLimpo(nome);
    }
}
