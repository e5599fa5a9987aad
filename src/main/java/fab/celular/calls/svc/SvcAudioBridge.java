package fab.celular.calls.svc;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import fab.celular.CelularMod;
import fab.celular.calls.AudioBridge;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Relays call audio through the voice mod.
 *
 * <p>Each call is a line; every person on a line gets their own
 * {@code StaticAudioChannel}, whose targets are the other people on that line.
 * Microphone packets of someone on a line are pushed into their channel, so only
 * the other side of the call hears them.
 */
public final class SvcAudioBridge implements AudioBridge {

    /**
     * The single instance is shared by the plugin's event handlers and the call code, so all line
     * state lives here.
     */
    private static final SvcAudioBridge UNICA = new SvcAudioBridge();

    /** Id of the call category in the volume menu. */
    private static final String CATEGORIA_ID = "celular_call";
    private static final String CATEGORIA_NOME = "Modern Phone";
    private static final String CATEGORIA_DESC = "Phone call volume";
    /** How long after the last microphone packet someone still counts as talking. */
    private static final long JANELA_DE_FALA_MS = 500L;
    /** Minimum gap between two warnings about failed sends. */
    private static final long ESPACO_ENTRE_QUEIXAS_MS = 5000L;

    /**
     * Line id to its channels; written only inside synchronized methods or by esquecer, which runs
     * unsynchronized.
     */
    private final ConcurrentHashMap<UUID, Linha> linhas = new ConcurrentHashMap<>();
    /** player -> the line he's on; absent = not on a call. */
    private final ConcurrentHashMap<UUID, UUID> linhaDe = new ConcurrentHashMap<>();
    /** player -> time of his last microphone packet. */
    private final ConcurrentHashMap<UUID, Long> ultimaFala = new ConcurrentHashMap<>();
    /** Muted folks: their voice is not relayed. */
    private final Set<UUID> calados = ConcurrentHashMap.newKeySet();
    /** People on a line who could not get a voice channel. */
    private final Set<UUID> semCanal = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because microphone packets and the test tone read it off the server thread; null
     * means voice is down and no line can open.
     */
    private volatile VoicechatServerApi api;
    /** Dedicated volume control; null if the API doesn't offer it. */
    private volatile VolumeCategory categoria;
    /**
     * Zero on start and after every clear, so the first failed send after that always logs.
     */
    private volatile long ultimaQueixaMs;

    private static final int AMOSTRAS_POR_SEGUNDO = 48_000;
    /**
     * 960 samples at 48000 per second is 20ms of audio, the pace emitirTom sleeps between packets.
     */
    private static final int AMOSTRAS_POR_PACOTE = 960; // Voice packet at 48kHz.
    private static final double TOM_HZ = 440.0;
    private static final double TOM_AMPLITUDE = 12_000.0;

    private SvcAudioBridge() { }

    public static SvcAudioBridge instance() { return UNICA; }

    // ----- lifecycle -----

    public synchronized void vozSubiu(VoicechatServerApi api) {
        // The API is set before clearing, so a second start drops every line left over from the
        // old voice server.
        this.api = api;
        limparTudo();
        // A failed registration leaves categoria null, and admitir then opens channels without a
        // category.
        this.categoria = registrarCategoria(api);
        CelularMod.LOGGER.info("[Modern Phone] voice ready ({}), calls on their own static channel",
                api.getClass().getSimpleName());
    }

    public synchronized void vozCaiu() {
        VoicechatServerApi anterior = this.api;
        // Unregistering can throw while the voice server shuts down; the state below is cleared
        // either way.
        if (anterior != null && categoria != null) {
            try {
                anterior.unregisterVolumeCategory(categoria);
            } catch (Throwable jaCaiu) {
                // The voice server is going away; nothing left to unregister from.
            }
        }
        categoria = null;
        this.api = null;
        limparTudo();
        CelularMod.LOGGER.info("[Modern Phone] voice stopped, lines closed");
    }

    /**
     * Registers a volume control of its own for calls. If the voice mod can't do
     * it, calls still work without it.
     */
    private VolumeCategory registrarCategoria(VoicechatServerApi api) {
        try {
            VolumeCategory nova = api.volumeCategoryBuilder()
                    .setId(CATEGORIA_ID)
                    .setName(CATEGORIA_NOME)
                    .setDescription(CATEGORIA_DESC)
                    .build();
            api.registerVolumeCategory(nova);
            return nova;
        } catch (Throwable falha) {
            CelularMod.LOGGER.warn("[Modern Phone] no dedicated volume control: {}", falha.toString());
            return null;
        }
    }

    /**
     * Resets every map and set together, so no player is left on a line that no longer exists.
     */
    private void limparTudo() {
        linhas.clear();
        linhaDe.clear();
        ultimaFala.clear();
        calados.clear();
        semCanal.clear();
        ultimaQueixaMs = 0L;
    }

    @Override
    public boolean available() { return api != null; }

    // ----- opening a line -----

    @Override
    public synchronized void abrirLinha(MinecraftServer servidor, UUID linhaId, String titulo, Set<UUID> gente) {
        VoicechatServerApi voz = this.api;
        if (voz == null) {
            CelularMod.LOGGER.warn("[Modern Phone] line {} requested with voice offline", linhaId);
            return;
        }

        // Reopening an existing line id adds people to it rather than replacing its channels.
        Linha linha = linhas.computeIfAbsent(linhaId, id -> {
            CelularMod.LOGGER.info("[Modern Phone] opening line {} \"{}\" with {} person(s)",
                    id, titulo, gente.size());
            return new Linha();
        });
        // One failing person is logged and skipped so the rest still join.
        for (UUID quem : gente) {
            try {
                admitir(voz, servidor, linhaId, linha, quem);
            } catch (Throwable falha) {
                CelularMod.LOGGER.warn("[Modern Phone] {} did not join line {}: {}",
                        quem, linhaId, falha.toString());
            }
        }
    }

    private void admitir(VoicechatServerApi voz,
                         MinecraftServer servidor,
                         UUID linhaId,
                         Linha linha,
                         UUID quem) {
        // A person can be on only one line; a request for another line leaves him where he is.
        UUID outra = linhaDe.get(quem);
        if (outra != null && !outra.equals(linhaId)) {
            // Already on another line; he stays there.
            CelularMod.LOGGER.warn("[Modern Phone] {} is already on line {}, rejected on {}",
                    quem, outra, linhaId);
            return;
        }
        class_3222 jogador = servidor.method_3760().method_14602(quem);
        // The connection is looked up only for players online on this server.
        VoicechatConnection conexao = jogador == null ? null : voz.getConnectionOf(quem);
        if (conexao != null && conexao.isInstalled()) {
            // Read before entrar, so a repeated join keeps his mute state and logs nothing new.
            boolean jaEstava = linha.canalDe(quem) != null;
            if (!linha.entrar(voz, quem, conexao, categoria != null)) {
                // A missing channel leaves him without linhaDe, so naLinha stays false and his
                // voice is not diverted.
                semCanal.add(quem);
                return;
            }
            linhaDe.put(quem, linhaId);
            semCanal.remove(quem);
            if (jaEstava) {
                return;
            }
            calados.remove(quem);
            CelularMod.LOGGER.info("[Modern Phone] {} joined line {} ({} on the other side)",
                    apelido(jogador, quem), linhaId, linha.tamanho() - 1);
            return;
        }
        // Offline or without the voice mod: on the call, but without voice. Warn once.
        if (semCanal.add(quem)) {
            CelularMod.LOGGER.warn("[Modern Phone] {} joins line {} without voice (offline or no voice mod)",
                    apelido(jogador, quem), linhaId);
        }
    }

    // ----- closing a line -----

    @Override
    public synchronized void fecharLinha(MinecraftServer servidor, UUID linhaId, Set<UUID> gente) {
        VoicechatServerApi voz = this.api;
        Linha linha = linhas.get(linhaId);
        if (voz == null || linha == null) return;

        for (UUID quem : gente) {
            try {
                dispensar(voz, servidor, linhaId, linha, quem);
            } catch (Throwable falha) {
                CelularMod.LOGGER.warn("[Modern Phone] {} did not leave line {} cleanly: {}",
                        quem, linhaId, falha.toString());
            }
        }
        // Line empty: drop it.
        if (linha.vazia() && linhas.remove(linhaId) != null) {
            CelularMod.LOGGER.info("[Modern Phone] line {} closed", linhaId);
        }
    }

    private void dispensar(VoicechatServerApi voz,
                           MinecraftServer servidor,
                           UUID linhaId,
                           Linha linha,
                           UUID quem) {
        UUID outra = linhaDe.get(quem);
        if (outra != null && !outra.equals(linhaId)) {
            // He is on another line; his state there stays as it is.
            return;
        }
        linha.sair(voz, quem);
        // Two-argument remove clears the mapping only if it still points to this line.
        linhaDe.remove(quem, linhaId);
        calados.remove(quem);
        semCanal.remove(quem);
        ultimaFala.remove(quem);
        CelularMod.LOGGER.info(
                "[Modern Phone] {} left line {}", apelido(servidor.method_3760().method_14602(quem), quem), linhaId);
    }

    /**
     * Forgets someone entirely (e.g. he left the server): his channel goes away
     * without touching his connection.
     */
    @Override
    public void esquecer(UUID quem) {
        // Runs without the bridge lock, against concurrent maps; the others' targets keep his old
        // connection.
        ultimaFala.remove(quem);
        calados.remove(quem);
        semCanal.remove(quem);
        UUID linhaId = linhaDe.remove(quem); // Not on any line -> stops here.
        Linha linha = linhaId == null ? null : linhas.get(linhaId);
        if (linha == null) return;

        linha.abandonar(quem);
        if (linha.vazia()) {
            linhas.remove(linhaId);
        }
    }

    @Override
    public void mudo(UUID quem, boolean calado) {
        if (quem == null) {
            return;
        }
        if (calado) {
            calados.add(quem);
            // Dropping his last talk time makes falando false at once instead of after the window.
            ultimaFala.remove(quem);
        } else {
            calados.remove(quem);
        }
    }

    // ----- questions -----

    /** Has a working voice connection and wasn't left without a channel. */
    @Override
    public boolean temCanal(UUID quem) {
        // Needs both: no failed channel and a live, enabled voice connection.
        if (quem != null && !semCanal.contains(quem)) {
            VoicechatServerApi voz = this.api;
            VoicechatConnection conexao = voz == null ? null : voz.getConnectionOf(quem);
            return conexao != null && conexao.isInstalled() && conexao.isConnected() && !conexao.isDisabled();
        }
        return false;
    }

    /** Sent a microphone packet within the last {@link #JANELA_DE_FALA_MS}? */
    @Override
    public boolean falando(UUID quem) {
        Long ultima = ultimaFala.get(quem);
        // A packet 499ms ago counts as talking, one 500ms ago does not.
        return ultima != null && System.currentTimeMillis() - ultima < JANELA_DE_FALA_MS;
    }

    /** On a call right now? */
    public boolean naLinha(UUID quem) {
        return quem != null && linhaDe.containsKey(quem);
    }

    public void marcarFala(UUID quem) {
        // Muted people never refresh their talk time, so falando stays false for them.
        if (quem != null && !calados.contains(quem)) {
            ultimaFala.put(quem, System.currentTimeMillis());
        }
    }

    // ----- audio -----

    /**
     * Pushes an Opus packet from someone on a line into his own channel, which
     * delivers it to the other people on that line. Muted people are not relayed.
     */
    public void repassar(UUID quem, byte[] opus) {
        if (quem == null || opus == null || calados.contains(quem)) {
            return;
        }
        UUID linhaId = linhaDe.get(quem);
        Linha linha = linhaId == null ? null : linhas.get(linhaId);
        StaticAudioChannel canal = linha == null ? null : linha.canalDe(quem);
        // A closed channel is skipped instead of raising on send.
        if (canal == null || canal.isClosed()) {
            return;
        }
        try {
            canal.send(opus);
        } catch (Throwable falha) {
            queixarComParcimonia(quem, falha);
        }
    }

    /** Warns about a failed send, at most once every {@link #ESPACO_ENTRE_QUEIXAS_MS}. */
    private void queixarComParcimonia(UUID quem, Throwable falha) {
        long agora = System.currentTimeMillis();
        // At most one warning per 5 seconds across all players, since ultimaQueixaMs is shared.
        if (agora - ultimaQueixaMs > ESPACO_ENTRE_QUEIXAS_MS) {
            ultimaQueixaMs = agora;
            CelularMod.LOGGER.warn("[Modern Phone] voice from {} did not go through: {} (throttled)", quem,
                    falha.toString());
        }
    }

    /**
     * Tone smoke test: sends a short sine through someone's channel, as if he were
     * talking. Returns the number of packets sent, 0 if nothing goes out.
     */
    public int tomDeTeste(UUID quem, int duracaoMs) {
        VoicechatServerApi voz = this.api;
        if (voz == null || quem == null || !naLinha(quem)) return 0;

        final OpusEncoder codificador;
        try {
            codificador = voz.createEncoder();
        } catch (Throwable semCodificador) {
            CelularMod.LOGGER.warn("[Modern Phone] test tone has no encoder: {}", semCodificador.toString());
            return 0;
        }
        if (codificador == null) return 0;

        // 1000ms gives 1000 * 48000 / 1000 / 960 = 50 packets; anything under 20ms still sends
        // one.
        int pacotes = Math.max(1, duracaoMs * AMOSTRAS_POR_SEGUNDO / 1000 / AMOSTRAS_POR_PACOTE);
        Thread emissor = new Thread(() -> emitirTom(codificador, quem, pacotes), "phone-test-tone");
        // Daemon, so a running tone does not hold the JVM open at shutdown.
        emissor.setDaemon(true);
        emissor.start();
        CelularMod.LOGGER.info("[Modern Phone][voice] test tone of {} packet(s) going out over {}'s voice",
                pacotes, quem);
        return pacotes;
    }

    /**
     * Encodes and sends the tone one packet at a time, at a 20ms pace, then closes
     * the encoder.
     */
    private void emitirTom(OpusEncoder codificador, UUID quem, int pacotes) {
        try {
            short[] quadro = new short[AMOSTRAS_POR_PACOTE];
            for (int pacote = 0; pacote < pacotes; pacote++) {
                for (int i = 0; i < AMOSTRAS_POR_PACOTE; i++) {
                    // Phase runs on across packets, so the sine has no jump at each 20ms boundary.
                    double fase = (pacote * (double) AMOSTRAS_POR_PACOTE + i)
                            * (2.0 * Math.PI * TOM_HZ / AMOSTRAS_POR_SEGUNDO);
                    quadro[i] = (short) (Math.sin(fase) * TOM_AMPLITUDE);
                }
                // Goes through repassar, so a muted or departed player stops the tone without
                // error.
                repassar(quem, codificador.encode(quadro));
                Thread.sleep(20);
            }
        } catch (InterruptedException interrompido) {
            // Restores the interrupt flag for whoever interrupted the thread.
            Thread.currentThread().interrupt();
        } catch (Throwable falha) {
            CelularMod.LOGGER.warn("[Modern Phone][voice] test tone stopped: {}", falha.toString());
        } finally {
            try {
                codificador.close();
            } catch (Throwable ignorado) {
                // Nothing more to do with a broken encoder.
            }
        }
    }

    // ----- inspection (command, log) -----

    public int activeGroupCount() {
        return linhas.size();
    }

    public Set<UUID> activeCallIds() {
        return Set.copyOf(linhas.keySet());
    }

    public Set<UUID> participantsOf(UUID linhaId) {
        Linha linha = linhas.get(linhaId);
        return linha == null ? Set.of() : linha.gente();
    }

    public boolean isMuted(UUID quem) {
        return quem != null && calados.contains(quem);
    }

    private static String apelido(class_3222 jogador, UUID quem) {
        // Offline players are shown by the first 8 characters of their UUID.
        return jogador != null ? jogador.method_7334().getName() : quem.toString().substring(0, 8);
    }

    /**
     * One call: a channel per person, each one targeting the other people on the
     * line.
     */
    private static final class Linha {

        private final ConcurrentHashMap<UUID, StaticAudioChannel> canais = new ConcurrentHashMap<>();

        /**
         * Returns true when he already has a channel; false only when the voice mod gave none.
         */
        synchronized boolean entrar(VoicechatServerApi voz,
                                    UUID quem,
                                    VoicechatConnection conexao,
                                    boolean comCategoria) {
            if (canais.containsKey(quem)) {
                return true;
            }

            // Whoever's already in hears the newcomer.
            canais.values().forEach(canal -> canal.addTarget(conexao));

            StaticAudioChannel canal = voz.createStaticAudioChannel(UUID.randomUUID());
            if (canal == null) {
                canais.values().forEach(outro -> outro.removeTarget(conexao));
                CelularMod.LOGGER.warn("[Modern Phone] the voice mod did not open a channel for {}", quem);
                return false;
            }

            // Lets the call reach people even when voice groups would isolate them.
            canal.setBypassGroupIsolation(true);
            if (comCategoria) {
                canal.setCategory(CATEGORIA_ID);
            }
            // The newcomer is heard by whoever's already in.
            for (UUID outro : canais.keySet()) {
                VoicechatConnection dele = voz.getConnectionOf(outro);
                // People without the voice mod installed get no target on the newcomer's channel.
                if (dele != null && dele.isInstalled()) {
                    canal.addTarget(dele);
                }
            }
            canais.put(quem, canal);
            return true;
        }

        synchronized void sair(VoicechatServerApi voz, UUID quem) {
            // His own channel is dropped first, then he is removed as a target from everyone
            // else's.
            abandonar(quem);
            VoicechatConnection dele = voz.getConnectionOf(quem);
            if (dele != null) {
                canais.values().forEach(canal -> canal.removeTarget(dele));
            }
        }

        /** Drops someone's own channel without touching the others' targets. */
        synchronized void abandonar(UUID quem) {
            StaticAudioChannel canal = canais.remove(quem);
            if (canal != null) {
                canal.clearTargets();
            }
        }

        StaticAudioChannel canalDe(UUID quem) {
            return canais.get(quem);
        }

        boolean vazia() {
            return canais.isEmpty();
        }

        int tamanho() {
            return canais.size();
        }

        Set<UUID> gente() {
            return Set.copyOf(canais.keySet());
        }
    }
}
