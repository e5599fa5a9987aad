package com.lanvotro.client.midi;

import com.lanvotro.client.DeviceClient;
import com.lanvotro.data.music.SongEvents;
import com.lanvotro.net.SongChunkPacket;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Estado CLIENTE das músicas que os jogadores tocam. Guarda a fita de cada fonte, toca as notas
 * no relógio do mundo, na posição de quem toca, e avisa uma vez quando alguém começa uma música.
 */
public final class SongPlayer {

    /** Multiplicador do volume de cada nota. */
    private static final float VOLUME_BASE = 3f;

    /** Máximo de notas que uma música soa no mesmo tique; as que passam são puladas. */
    private static final int NOTAS_POR_TIQUE = 12;

    /** Uma música em andamento, sua ou de alguém. */
    public static final class Tocando {
        private final UUID fonte;              // jogador que toca
        private final String musica;
        private final long tickInicio;         // no relógio do MUNDO
        private final byte[] eventos;
        /** Volume de quem ligou a caixa, de 0 a 1. */
        private final float volumeFonte;
        private int cursor;

        private Tocando(UUID fonte, String musica, long tickInicio, byte[] eventos, int volume) {
            this.fonte = fonte;
            this.musica = musica;
            this.tickInicio = tickInicio;
            this.eventos = eventos;
            // The volume is clamped to 0..100 and then scaled to 0..1. Example: 150 becomes 1.0,
            // and -5 becomes 0.
            this.volumeFonte = Math.max(0, Math.min(100, volume)) / 100f;
        }

        public UUID fonte() { return fonte; }
        public String musica() { return musica; }
        public int duracaoSeg() { return SongEvents.duracaoTicks(eventos) / 20; }

        /** Segundos desde o início da música. */
        public int decorridoSeg(long agora) {
            // Before the start tick this is clamped to 0, so a song scheduled for the future shows
            // 0 s.
            return (int) Math.max(0, (agora - tickInicio) / 20);
        }

        /** Progresso de 0 a 1. */
        public float progresso(long agora) {
            int total = SongEvents.duracaoTicks(eventos);
            if (total <= 0) return 0f;
            return Math.max(0, Math.min(1, (float) (agora - tickInicio) / total));
        }
    }

    private static final Map<UUID, Tocando> TOCANDO = new ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicInteger NOTAS =
            new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Fontes que este jogador silenciou. Vale só localmente: a fonte segue tocando pros outros.
     */
    private static final java.util.Set<UUID> SILENCIADOS = ConcurrentHashMap.newKeySet();

    private SongPlayer() {}

    /** Recebe a fita de uma fonte; fita nula ou vazia encerra a música dela. */
    public static void receber(UUID fonte, String nome, long tickInicio, int volume, byte[] eventos) {
        if (fonte == null) return;
        if (eventos == null || eventos.length == 0) { TOCANDO.remove(fonte); return; }
        if (!SongEvents.valido(eventos)) return;

        // A replacement tape for a source that is already playing does not trigger a new
        // notification.
        boolean novidade = !TOCANDO.containsKey(fonte);
        Tocando nova = new Tocando(fonte, nome == null ? "" : nome, tickInicio, eventos, volume);

        // quem chega depois do início começa do ponto atual, não do tique 0
        long agora = tempoDoMundo();
        // Notes scheduled before the current world tick are skipped, so a listener who joins late
        // is in sync with the source. Notes due exactly now are kept for aoTicar.
        while (nova.cursor < SongEvents.quantidade(eventos)
                && nova.tickInicio + SongEvents.tick(eventos, nova.cursor) < agora) {
            nova.cursor++;
        }

        TOCANDO.put(fonte, nova);

        // Avisa só na entrada de uma música nova, nunca da própria nem de fonte silenciada.
        if (novidade && !fonte.equals(meuId()) && !SILENCIADOS.contains(fonte)) {
            com.lanvotro.client.NotificationCenter.push(
                    "Music", nomeDe(fonte) + " is playing",
                    nova.musica().isEmpty() ? "MIDI song" : nova.musica(), "");
        }
    }

    /** Nome do jogador da fonte, ou um texto genérico se ele não está no mundo. */
    public static String nomeDe(UUID fonte) {
        net.minecraft.client.multiplayer.ClientLevel mundo =
                net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.player.Player quem =
                mundo == null || fonte == null ? null : mundo.getPlayerByUUID(fonte);
        return quem == null ? "Someone nearby" : quem.getGameProfile().getName();
    }

    /** A primeira música tocada por OUTRO jogador, ou null. */
    public static Tocando deOutros() {
        UUID eu = meuId();
        for (Tocando t : TOCANDO.values()) if (!t.fonte.equals(eu)) return t;
        return null;
    }

    /** A música do próprio jogador, ou null. */
    public static Tocando minha() {
        UUID eu = meuId();
        return eu == null ? null : TOCANDO.get(eu);
    }

    /** Relógio do MUNDO do cliente; 0 sem mundo. */
    public static long tempoDoMundo() {
        net.minecraft.client.multiplayer.ClientLevel mundo =
                net.minecraft.client.Minecraft.getInstance().level;
        return mundo == null ? 0L : mundo.getGameTime();
    }

    /** Total de notas que ESTE cliente já soou. */
    public static int notasTocadas() { return NOTAS.get(); }

    /** Se a fonte foi silenciada por este jogador. */
    public static boolean silenciado(UUID fonte) { return fonte != null && SILENCIADOS.contains(fonte); }

    /** Liga/desliga a fonte: se estava muda, volta a ouvir; se ouvia, vai pro mudo (só pra ela). */
    public static void alternarSilencio(UUID fonte) {
        if (fonte == null) return;
        if (!SILENCIADOS.remove(fonte)) SILENCIADOS.add(fonte);
    }

    // ---- enviar pra todos ----

    /**
     * Envia a fita em pedaços de 4 KB e depois pede pra tocar a música pra todos.
     */
    public static void tocarParaTodos(UUID dono, MidiSongs.Song musica, int volume) {
        if (dono == null || musica == null) return;
        byte[] fita = musica.eventos();
        long id = musica.id();
        // This is ceiling division with at least one chunk. Example: 10,000 bytes gives 3 chunks
        // (4096, 4096, 1808), and an empty tape still sends one empty chunk.
        int total = Math.max(1, (fita.length + SongChunkPacket.MAX_PEDACO - 1) / SongChunkPacket.MAX_PEDACO);
        for (int i = 0; i < total; i++) {
            int inicio = i * SongChunkPacket.MAX_PEDACO;
            int fim = Math.min(fita.length, inicio + SongChunkPacket.MAX_PEDACO);
            DeviceClient.sendSongChunk(dono, id, i, total, Arrays.copyOfRange(fita, inicio, fim));
        }
        // The play control is sent only after every chunk, so the receiver has the full tape when
        // it is told to start.
        DeviceClient.sendSongControl(dono, id, musica.nome(), volume, true);
    }

    /** Pede pra parar a música e tira a própria da lista local. */
    public static void pararTudo(UUID dono) {
        if (dono == null) return;
        DeviceClient.sendSongControl(dono, 0L, "", 0, false);
        UUID eu = meuId();
        if (eu != null) TOCANDO.remove(eu);
    }

    // ---- reproduzir ----

    /** Toca as notas já vencidas de cada música; chamada a cada tique do cliente. */
    public static void aoTicar() {
        if (TOCANDO.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel mundo = mc.level;
        // With no world loaded all playback is dropped. Songs are not resumed when a world loads
        // again.
        if (mundo == null) { TOCANDO.clear(); return; }

        long agora = mundo.getGameTime();
        for (Tocando musica : TOCANDO.values()) {
            int quantas = SongEvents.quantidade(musica.eventos);
            int nesteTique = 0;
            // All notes due up to now are drained, so after a lag spike the client catches up in
            // one tick instead of drifting behind.
            while (musica.cursor < quantas
                    && musica.tickInicio + SongEvents.tick(musica.eventos, musica.cursor) <= agora) {
                // Past 12 notes in one pass, the cursor still moves forward but the extra notes
                // are not played, so the song keeps its timing.
                if (nesteTique++ < NOTAS_POR_TIQUE) soar(mundo, musica, musica.cursor);
                // passou do limite do tique: a nota é pulada
                musica.cursor++;
            }
            // A finished song is removed; iterating a ConcurrentHashMap while removing from it is
            // allowed.
            if (musica.cursor >= quantas) TOCANDO.remove(musica.fonte);
        }
    }

    /** Soa uma nota na posição de quem toca, a menos que o som esteja desligado ou a fonte muda. */
    private static void soar(
            net.minecraft.client.multiplayer.ClientLevel mundo, Tocando musica, int indice
    ) {
        // Notes that are muted or skipped still move the cursor forward in aoTicar, so unmuting
        // resumes at the current point instead of replaying.
        if (com.lanvotro.client.ClientPrefs.semSom() || SILENCIADOS.contains(musica.fonte)) return;
        // volume = volume da fonte × força da nota
        float volume = volumeDaNota(musica.volumeFonte, SongEvents.velocidade(musica.eventos, indice));
        // Example: source volume 0.5 with velocity 64 gives 3 × 0.5 × 0.504, about 0.76. Any
        // volume of 0.01 or less is not played.
        if (volume <= 0.01f) return;

        // a nota sai de onde está o jogador da fonte; se ele não está no mundo, não soa
        net.minecraft.world.phys.Vec3 onde = ondeEsta(mundo, musica.fonte);
        if (onde == null) return;
        // nota do bloco musical, 0..24, meio-tom cada; 12 = altura 1.0
        float altura = (float) Math.pow(2, (SongEvents.nota(musica.eventos, indice) - 12) / 12.0);
        mundo.playLocalSound(
                onde.x, onde.y, onde.z,
                MidiSongs.Familia.de(SongEvents.instrumento(musica.eventos, indice)).som(),
                net.minecraft.sounds.SoundSource.RECORDS,
                volume, altura, false);
        NOTAS.incrementAndGet();
    }

    /**
     * Volume de uma nota: base × volume de quem ligou a caixa × força da nota (velocidade MIDI).
     */
    static float volumeDaNota(float volumeFonte, int velocidade) {
        return VOLUME_BASE * volumeFonte * (velocidade / 127f);
    }

    /** Posição do jogador da fonte, ou null se ele não está no mundo. */
    private static net.minecraft.world.phys.Vec3 ondeEsta(
            net.minecraft.client.multiplayer.ClientLevel mundo, UUID fonte
    ) {
        net.minecraft.world.entity.player.Player quem = mundo.getPlayerByUUID(fonte);
        return quem == null ? null : quem.position();
    }

    private static UUID meuId() {
        net.minecraft.world.entity.player.Player eu =
                net.minecraft.client.Minecraft.getInstance().player;
        return eu == null ? null : eu.getUUID();
    }
}
