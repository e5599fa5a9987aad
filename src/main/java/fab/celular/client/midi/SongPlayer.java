package fab.celular.client.midi;

import fab.celular.client.ClientPrefs;
import fab.celular.client.DeviceClient;
import fab.celular.client.NotificationCenter;
import fab.celular.data.music.SongEvents;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_638;

/**
 * O lado que toca as músicas MIDI neste cliente.
 *
 * <p>Cada música chega com o tique do mundo em que começou; cada nota dispara quando
 * o relógio do mundo cruza {@code tickInicio + tick}, na posição do dono.
 *
 * <p><b>Mais de uma música ao mesmo tempo.</b> {@link #receber} guarda um lugar por
 * dono e {@link #aoTicar} toca todas, no máximo {@link #NOTAS_POR_TIQUE} notas por
 * música a cada tique. Cada dono pode ser silenciado ({@link #SILENCIADOS}).
 */
public final class SongPlayer {

    /** Volume-base das notas; multiplica pelo volume da fonte e pela velocidade da nota. */
    private static final float VOLUME_BASE = 3.0F;

    /** Teto de notas soadas por música a cada tique; as que passam só avançam o cursor. */
    private static final int NOTAS_POR_TIQUE = 12;

    private SongPlayer() {
    }

    /** Uma música tocando neste aparelho: de quem é, quando começou e a partitura. */
    public static final class Tocando {
        private final UUID fonte;
        private final String musica;
        private final long tickInicio;
        private final byte[] eventos;
        private final float volumeFonte;
        private int cursor;

        private Tocando(UUID fonte, String musica, long tickInicio, byte[] eventos, int volume) {
            this.fonte = fonte;
            this.musica = musica;
            this.tickInicio = tickInicio;
            this.eventos = eventos;
            // Volume is clamped to 0..100 before scaling, so 150 plays as 1.0 and -5 as 0.
            this.volumeFonte = Math.max(0, Math.min(100, volume)) / 100.0F;
        }

        public UUID fonte() {
            return fonte;
        }

        public String musica() {
            return musica;
        }

        public int duracaoSeg() {
            return SongEvents.duracaoTicks(eventos) / 20;
        }

        /** Quantos segundos a música tá no ar AGORA (pro contador da tela). */
        public int decorridoSeg(long agora) {
            // Before the start tick, the elapsed time reads 0 instead of going negative.
            return (int) Math.max(0, (agora - tickInicio) / 20L);
        }

        /** O avanço 0..1 da partitura (pra barra de progresso). */
        public float progresso(long agora) {
            int total = SongEvents.duracaoTicks(eventos);
            if (total <= 0) return 0f;
            // Progress is the wall time against the score length, not the cursor, so it moves
            // smoothly even between notes.
            return Math.max(0f, Math.min(1f, (agora - tickInicio) / (float) total));
        }
    }

    /** O que está tocando, por dono. */
    private static final Map<UUID, Tocando> TOCANDO = new ConcurrentHashMap<>();

    /** Notas soadas no total desde que o jogo abriu. */
    private static final AtomicInteger NOTAS = new AtomicInteger();

    /**
     * Recebeu uma música de um dono: começa a tocar a partir do ponto em que o mundo
     * está. Partitura {@code null} ou vazia para o que aquele dono tocava.
     */
    public static void receber(UUID fonte, String musica, long tickInicio, int volume, byte[] eventos) {
        if (fonte == null) return;
        if (eventos == null || eventos.length == 0) {
            TOCANDO.remove(fonte);
            return;
        }
        // Partitura malformada é ignorada.
        if (!SongEvents.valido(eventos)) return;
        // The notification fires only for a new owner. A score that replaces an owner's current
        // song does not notify again.
        boolean novidade = !TOCANDO.containsKey(fonte);

        Tocando nova = new Tocando(fonte, musica == null ? "" : musica, tickInicio, eventos, volume);
        // Quem entra no meio pula as notas que o mundo já passou — a partitura não
        // vira uma rajada acumulada.
        long agora = tempoDoMundo();
        // Strict "<" keeps notes due exactly at the current tick, so aoTicar (which uses "<=")
        // still plays them.
        while (nova.cursor < SongEvents.quantidade(eventos)
                && nova.tickInicio + SongEvents.tick(eventos, nova.cursor) < agora) nova.cursor++;

        TOCANDO.put(fonte, nova);
        // Avisa quando começa a música de outra pessoa que não está silenciada.
        if (novidade && !fonte.equals(meuId()) && !SILENCIADOS.contains(fonte)) {
            NotificationCenter.push("Music", nomeDe(fonte) + " is playing", nova.musica().isEmpty()
                    ? "MIDI song" : nova.musica(), "");
        }
    }

    /** O nome do jogador dono da música, ou um genérico se ele não está no mundo. */
    public static String nomeDe(UUID fonte) {
        class_638 mundo = class_310.method_1551().field_1687;
        class_1657 quem = mundo == null || fonte == null ? null : mundo.method_18470(fonte);
        return quem == null ? "Someone nearby" : quem.method_7334().getName();
    }

    /** A primeira música tocando que não é a minha (ou {@code null}). */
    public static Tocando deOutros() {
        UUID eu = meuId();
        for (Tocando t : TOCANDO.values()) if (!t.fonte.equals(eu)) return t;
        return null;
    }

    /** A música que o PRÓPRIO celular está tocando. */
    public static Tocando minha() {
        UUID eu = meuId();
        return eu == null ? null : TOCANDO.get(eu);
    }

    /** O relógio do mundo (em tiques) — pra calcular progresso e decorrido. */
    public static long tempoDoMundo() {
        class_638 mundo = class_310.method_1551().field_1687;
        return mundo == null ? 0L : mundo.method_8510();
    }

    public static int notasTocadas() {
        return NOTAS.get();
    }

    /**
     * Donos silenciados: a música continua chegando e o cursor andando, mas as notas
     * não soam neste celular.
     */
    private static final Set<UUID> SILENCIADOS = ConcurrentHashMap.newKeySet();

    public static boolean silenciado(UUID fonte) {
        return fonte != null && SILENCIADOS.contains(fonte);
    }

    /** Liga/desliga o silêncio de um dono. */
    public static void alternarSilencio(UUID fonte) {
        if (fonte == null) return;
        // remove returns false when the owner was not muted, which turns this into a toggle.
        if (!SILENCIADOS.remove(fonte)) SILENCIADOS.add(fonte);
    }

    /**
     * O DONO toca uma música pra todo mundo perto: manda a partitura em fatias de
     * 4096 bytes ({@code sendSongChunk}) e depois o "toca" ({@code sendSongControl}).
     * PARAR é mandar o controle vazio (ver {@link #pararTudo}).
     */
    public static void tocarParaTodos(UUID dono, MidiSongs.Song musica, int volume) {
        if (dono == null || musica == null) return;
        byte[] fita = musica.eventos();
        long id = musica.id(); // id = assinatura da partitura
        // This is a ceiling division. 10000 bytes split into 3 chunks of 4096, 4096 and 1808. An
        // empty score still sends one empty chunk.
        int total = Math.max(1, (fita.length + 4096 - 1) / 4096);
        for (int i = 0; i < total; i++) {
            int de = i * 4096;
            int ate = Math.min(fita.length, de + 4096);
            DeviceClient.sendSongChunk(dono, id, i, total, Arrays.copyOfRange(fita, de, ate));
        }
        DeviceClient.sendSongControl(dono, id, musica.nome(), volume, true);
    }

    /** Para a música do dono pra todo mundo e tira a local na hora. */
    public static void pararTudo(UUID dono) {
        if (dono == null) return;
        // Id 0 with play=false is the stop signal. Every listener's receber then gets an empty
        // score and drops this owner.
        DeviceClient.sendSongControl(dono, 0L, "", 0, false);
        UUID eu = meuId();
        // The local song is removed right away instead of waiting for the stop to come back.
        // Nothing is removed when there is no local player.
        if (eu != null) TOCANDO.remove(eu);
    }

    /**
     * A cada tique de mundo: pra CADA música, solta as notas vencidas sem passar do
     * teto por tique; a música que acabou sai da lista. Sem mundo, tudo para.
     */
    public static void aoTicar() {
        if (TOCANDO.isEmpty()) return;
        class_310 mc = class_310.method_1551();
        class_638 mundo = mc.field_1687;
        if (mundo == null) {
            TOCANDO.clear(); // saiu do mundo — some o resto todo
            return;
        }

        long agora = mundo.method_8510();
        // ConcurrentHashMap allows removing entries while iterating its values.
        for (Tocando musica : TOCANDO.values()) {
            int quantas = SongEvents.quantidade(musica.eventos);
            int nesteTique = 0;
            while (musica.cursor < quantas
                    && musica.tickInicio + SongEvents.tick(musica.eventos, musica.cursor) <= agora) {
                // Notes past the per-tick cap are dropped, not deferred. The cursor still
                // advances, so the song keeps its timing in dense passages.
                if (nesteTique++ < NOTAS_POR_TIQUE) soar(mundo, musica, musica.cursor);
                musica.cursor++;
            }
            // Only songs that have reached the end are removed here. A muted song or an absent
            // owner still plays through to the end.
            if (musica.cursor >= quantas) TOCANDO.remove(musica.fonte);
        }
    }

    private static void soar(class_638 mundo, Tocando musica, int indice) {
        if (ClientPrefs.semSom()) return; // silêncio: a música anda, nada toca
        if (SILENCIADOS.contains(musica.fonte)) return; // silenciado: a música continua chegando, mas não soa
        // Volume da nota = volume-base × volume da fonte × velocidade da nota (0..127).
        float volume = volumeDaNota(musica.volumeFonte, SongEvents.velocidade(musica.eventos, indice));
        // Very quiet notes (velocity or source volume near zero) are not sent to the sound engine
        // at all.
        if (volume <= 0.01F) return;
        class_243 onde = ondeEsta(mundo, musica.fonte);
        if (onde == null) return; // o dono não está no mundo carregado: a nota não soa
        // Nota 0..24 do note block -> pitch 2^((n-12)/12).
        float altura = (float) Math.pow(2.0, (SongEvents.nota(musica.eventos, indice) - 12) / 12.0);
        // Som posicional, na posição do dono.
        mundo.method_8486(onde.field_1352, onde.field_1351, onde.field_1350,
                MidiSongs.Familia.de(SongEvents.instrumento(musica.eventos, indice)).som(),
                class_3419.field_15247, volume, altura, false);
        NOTAS.incrementAndGet();
    }

    /** Volume de uma nota: volume-base × volume da fonte × velocidade. */
    static float volumeDaNota(float volumeFonte, int velocidade) {
        // With volume 50 and velocity 64, this gives 3 × 0.5 × 64/127 ≈ 0.756.
        return VOLUME_BASE
                * volumeFonte
                * (velocidade / 127F);
    }

    /** Onde o DONO está AGORA — o som acompanha quem anda. */
    private static class_243 ondeEsta(class_638 mundo, UUID fonte) {
        class_1657 quem = mundo.method_18470(fonte);
        return quem == null ? null : quem.method_19538();
    }

    private static UUID meuId() {
        class_1657 eu = class_310.method_1551().field_1724;
        return eu == null ? null : eu.method_5667();
    }

}
