package com.lanvotro.calls.svc;

import com.lanvotro.CelularMod;
import com.lanvotro.calls.AudioBridge;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Implementação do {@link AudioBridge} pelo Simple Voice Chat. Cada participante
 * de uma linha tem o seu próprio {@link StaticAudioChannel}, cujos alvos são os
 * outros participantes da mesma linha.
 */
public final class SvcAudioBridge implements AudioBridge {

    /**
     * Single shared instance; the constructor is private, so all callers reach the same maps and
     * API through instance().
     */
    private static final SvcAudioBridge UNICA = new SvcAudioBridge();

    /** A categoria de volume que o celular registra no SVC para a fala das ligações. */
    private static final String CATEGORIA_ID = "celular_call";
    private static final String CATEGORIA_NOME = "Modern Phone";
    private static final String CATEGORIA_DESC = "Phone call volume";

    /** 48 kHz mono, pacote de 20 ms = {@value #AMOSTRAS_POR_PACOTE} amostras. */
    private static final int AMOSTRAS_POR_SEGUNDO = 48_000;
    /**
     * 48,000 samples per second times 0.020 s gives 960 samples per 20 ms packet.
     */
    private static final int AMOSTRAS_POR_PACOTE = 960;
    private static final double TOM_HZ = 440.0;
    private static final double TOM_AMPLITUDE = 12_000.0;
    /** Sem fala repassada nesse tanto de tempo, o jogador deixa de contar como falando. */
    private static final long JANELA_DE_FALA_MS = 500L;

    /** Intervalo mínimo entre duas queixas de fala que não passou. */
    private static final long ESPACO_ENTRE_QUEIXAS_MS = 5_000L;

    /**
     * Line id to its channels. linhaDe must point only at ids present here, or repassar finds no
     * channel and drops the audio silently.
     */
    private final ConcurrentHashMap<UUID, Linha> linhas = new ConcurrentHashMap<>();
    /** quem está em alguma linha → o id dela. */
    private final ConcurrentHashMap<UUID, UUID> linhaDe = new ConcurrentHashMap<>();
    /** quando, em ms, cada um falou por último. */
    private final ConcurrentHashMap<UUID, Long> ultimaFala = new ConcurrentHashMap<>();
    /** quem pediu mudo no celular — seu áudio não é repassado. */
    private final Set<UUID> calados = ConcurrentHashMap.newKeySet();
    /** quem está sem canal de voz; a queixa sai só uma vez. */
    private final Set<UUID> semCanal = ConcurrentHashMap.newKeySet();

    /** Volátil: o SVC entrega a API numa thread e as linhas são mexidas em outras. */
    private volatile VoicechatServerApi api;

    /** A categoria registrada no SVC, ou {@code null} se o registro falhou. */
    private volatile VolumeCategory categoria;

    /** Os canais de uma ligação, um por participante. */
    private static final class Linha {
        private final ConcurrentHashMap<UUID, StaticAudioChannel> canais = new ConcurrentHashMap<>();

        /**
         * Returns true when the participant already has a channel, so calling again for someone
         * already in the line changes nothing. Returns false only when no channel could be
         * created, and then the targets added above are undone.
         */
        synchronized boolean entrar(VoicechatServerApi api, UUID quem, VoicechatConnection conexao,
                boolean comCategoria) {
            // The early return keeps a repeat open from adding the same connection twice as a
            // target of the other channels.
            if (canais.containsKey(quem)) return true;
            // Quem já está na linha passa a ser ouvido pelo novo participante.
            canais.values().forEach(canal -> canal.addTarget(conexao));

            StaticAudioChannel canal = api.createStaticAudioChannel(UUID.randomUUID());
            if (canal == null) {
                // Desfaz os alvos já adicionados.
                canais.values().forEach(canal2 -> canal2.removeTarget(conexao));
                CelularMod.LOGGER.warn("[Modern Phone] the voice mod did not open a channel for {}", quem);
                return false;
            }
            // Call audio has to reach the other participants even when they sit in different voice
            // chat groups.
            canal.setBypassGroupIsolation(true);
            if (comCategoria) canal.setCategory(CATEGORIA_ID);
            // O novo participante é ouvido por quem já está na linha.
            for (UUID outro : canais.keySet()) {
                // Only participants whose connection exists and has the mod installed become
                // targets. Anyone skipped here does not hear the newcomer.
                VoicechatConnection dele = api.getConnectionOf(outro);
                if (dele != null && dele.isInstalled()) canal.addTarget(dele);
            }
            // Storing the channel before the loop would make the participant a target of their own
            // channel, so they would hear themselves.
            canais.put(quem, canal); // depois do laço: o próprio canal não o tem como alvo
            return true;
        }

        synchronized void sair(VoicechatServerApi api, UUID quem) {
            // The participant's own channel is removed first, so the loop below only touches the
            // other participants' channels.
            abandonar(quem);
            VoicechatConnection dele = api.getConnectionOf(quem);
            if (dele != null) canais.values().forEach(canal -> canal.removeTarget(dele));
        }

        /**
         * Unlike sair, this needs no API and does not remove the participant as a target of the
         * others. esquecer uses it to drop someone without voice chat.
         */
        synchronized void abandonar(UUID quem) {
            StaticAudioChannel canal = canais.remove(quem);
            if (canal != null) canal.clearTargets();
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

        /** Cópia: quem lê não segura a linha. */
        Set<UUID> gente() {
            // An immutable copy, so callers can iterate it while channels are added or removed
            // concurrently.
            return Set.copyOf(canais.keySet());
        }
    }

    private SvcAudioBridge() {
    }

    public static SvcAudioBridge instance() {
        return UNICA;
    }

    // ---------------------------------------------------------------------
    // Ciclo de vida da API e da categoria
    // ---------------------------------------------------------------------

    /** O SVC acabou de subir: já há API válida para receber as ligações. */
    public synchronized void vozSubiu(VoicechatServerApi api) {
        // The new API is stored before the cleanup, and the old lines are dropped without touching
        // their channels, which belonged to the previous API instance.
        this.api = api;
        limparTudo();
        categoria = registrarCategoria(api);
        CelularMod.LOGGER.info("[Modern Phone] voice ready ({}), calls on their own static channel", api.getClass().getSimpleName());
    }

    /** O SVC desligou: desregistra a categoria e esquece todas as linhas. */
    public synchronized void vozCaiu() {
        VoicechatServerApi anterior = api;
        if (anterior != null && categoria != null) {
            // A failure to unregister is ignored so the shutdown can still clear the state below.
            try { anterior.unregisterVolumeCategory(categoria); } catch (Throwable ignorada) { }
        }
        categoria = null;
        api = null;
        limparTudo();
        CelularMod.LOGGER.info("[Modern Phone] voice stopped, lines closed");
    }

    /**
     * Returns null on any failure. abrirLinha then creates channels without a category, so the
     * call still works.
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
            // Sem categoria própria a ligação segue, só sem controle de volume dedicado.
            CelularMod.LOGGER.warn("[Modern Phone] no dedicated volume control: {}", falha.toString());
            return null;
        }
    }

    private void limparTudo() {
        linhas.clear();
        linhaDe.clear();
        ultimaFala.clear();
        calados.clear();
        semCanal.clear();
        // Also resets the log throttle, so the first send failure after a restart is logged.
        ultimaQueixaMs = 0L;
    }

    // ---------------------------------------------------------------------
    // AudioBridge
    // ---------------------------------------------------------------------

    @Override
    public boolean available() {
        return api != null;
    }

    /**
     * Synchronized with fecharLinha and the lifecycle methods, so a line is not opened and closed
     * at the same moment or against an API that is being swapped.
     */
    @Override
    public synchronized void abrirLinha(MinecraftServer servidor, UUID linhaId, String titulo, Set<UUID> gente) {
        // Lê o campo uma vez só, para o laço inteiro usar a mesma API.
        VoicechatServerApi voz = api;
        if (voz == null) {
            CelularMod.LOGGER.warn("[Modern Phone] line {} requested with voice offline", linhaId);
            return;
        }
        // Opening an id that already exists reuses the line and only admits the new people.
        // Participants already in it are skipped inside entrar.
        Linha linha = linhas.computeIfAbsent(linhaId, id -> {
            CelularMod.LOGGER.info("[Modern Phone] opening line {} \"{}\" with {} person(s)", id, titulo, gente.size());
            return new Linha();
        });
        for (UUID quem : gente) {
            try {
                admitir(voz, servidor, linhaId, linha, quem);
            } catch (Throwable falha) {
                // A falha de um participante não impede os outros.
                CelularMod.LOGGER.warn("[Modern Phone] {} did not join line {}: {}", quem, linhaId, falha.toString());
            }
        }
    }

    /**
     * Players who are offline or have no voice mod are left out of linhaDe. Their microphone is
     * then never diverted and they stay on regular proximity chat.
     */
    private void admitir(VoicechatServerApi voz, MinecraftServer servidor, UUID linhaId, Linha linha, UUID quem) {
        UUID outra = linhaDe.get(quem);
        // A player is on at most one line at a time. A request for a second line is refused, not
        // moved over.
        if (outra != null && !outra.equals(linhaId)) {
            // Uma linha por vez.
            CelularMod.LOGGER.warn("[Modern Phone] {} is already on line {}, rejected on {}", quem, outra, linhaId);
            return;
        }
        ServerPlayer jogador = servidor.getPlayerList().getPlayer(quem);
        VoicechatConnection conexao = jogador == null ? null : voz.getConnectionOf(quem);
        if (conexao == null || !conexao.isInstalled()) {
            // Sem voz: queixa só na primeira vez.
            if (semCanal.add(quem)) {
                CelularMod.LOGGER.warn("[Modern Phone] {} joins line {} without voice (offline or no voice mod)",
                        apelido(jogador, quem), linhaId);
            }
            return;
        }
        // Read before entrar, because after it the channel always exists. It tells a fresh join
        // apart from a repeat, so only a fresh join clears mute and logs.
        boolean jaEstava = linha.canalDe(quem) != null;
        if (!linha.entrar(voz, quem, conexao, categoria != null)) {
            semCanal.add(quem); // o canal não abriu
            return;
        }
        // Runs only after the channel exists, so naLinha never reports true for someone who has no
        // channel.
        linhaDe.put(quem, linhaId);
        semCanal.remove(quem);
        if (jaEstava) return;

        calados.remove(quem);
        CelularMod.LOGGER.info("[Modern Phone] {} joined line {} ({} on the other side)",
                apelido(jogador, quem), linhaId, linha.tamanho() - 1);
    }

    /**
     * Removes only the people in gente. The line is dropped only once nobody is left in it.
     */
    @Override
    public synchronized void fecharLinha(MinecraftServer servidor, UUID linhaId, Set<UUID> gente) {
        VoicechatServerApi voz = api;
        Linha linha = linhas.get(linhaId);
        if (voz == null || linha == null) return;
        for (UUID quem : gente) {
            try {
                dispensar(voz, servidor, linhaId, linha, quem);
            } catch (Throwable falha) {
                CelularMod.LOGGER.warn("[Modern Phone] {} did not leave line {} cleanly: {}", quem, linhaId, falha.toString());
            }
        }
        // remove returns non-null only when this call actually removed the line, so "closed" is
        // logged once.
        if (linha.vazia() && linhas.remove(linhaId) != null) {
            CelularMod.LOGGER.info("[Modern Phone] line {} closed", linhaId);
        }
    }

    private void dispensar(VoicechatServerApi voz, MinecraftServer servidor, UUID linhaId, Linha linha, UUID quem) {
        UUID outra = linhaDe.get(quem);
        // Está em outra linha: o estado dele lá fica como está.
        if (outra != null && !outra.equals(linhaId)) return;
        linha.sair(voz, quem);
        // Só remove se ainda apontar para esta linha.
        linhaDe.remove(quem, linhaId);
        calados.remove(quem);
        semCanal.remove(quem);
        ultimaFala.remove(quem);
        CelularMod.LOGGER.info("[Modern Phone] {} left line {}", apelido(servidor.getPlayerList().getPlayer(quem), quem), linhaId);
    }

    /**
     * Not synchronized. It relies on the concurrent maps and on Linha's own lock.
     */
    @Override
    public void esquecer(UUID quem) {
        ultimaFala.remove(quem);
        calados.remove(quem);
        semCanal.remove(quem);
        UUID linhaId = linhaDe.remove(quem);
        Linha linha = linhaId == null ? null : linhas.get(linhaId);
        if (linha == null) return;
        linha.abandonar(quem);
        if (linha.vazia()) linhas.remove(linhaId);
    }

    @Override
    public void mudo(UUID quem, boolean calado) {
        if (quem == null) return;
        if (calado) {
            calados.add(quem);
            // Clearing the last speech time makes falando report false immediately, without
            // waiting out the 500 ms window.
            ultimaFala.remove(quem);
        } else {
            calados.remove(quem);
        }
    }

    @Override
    public boolean temCanal(UUID quem) {
        // Players who were refused a channel count as having none, even if their connection looks
        // fine.
        if (quem == null || semCanal.contains(quem)) return false;
        VoicechatServerApi api = this.api;
        VoicechatConnection conexao = api == null ? null : api.getConnectionOf(quem);
        return conexao != null && conexao.isInstalled() && conexao.isConnected() && !conexao.isDisabled();
    }

    @Override
    public boolean falando(UUID quem) {
        Long ultima = ultimaFala.get(quem);
        // For example, speech recorded at t=1000 gives true up to t=1499 and false from t=1500 on.
        return ultima != null && System.currentTimeMillis() - ultima < JANELA_DE_FALA_MS;
    }

    // ---------------------------------------------------------------------
    // Usado pelo plugin do SVC
    // ---------------------------------------------------------------------

    /** Se o jogador está em alguma linha. */
    public boolean naLinha(UUID quem) {
        return quem != null && linhaDe.containsKey(quem);
    }

    /** Anota o momento da fala, a menos que o jogador esteja no mudo. */
    public void marcarFala(UUID quem) {
        if (quem == null || calados.contains(quem)) return;
        ultimaFala.put(quem, System.currentTimeMillis());
    }

    /** Envia um pacote Opus pelo canal do jogador para os outros da linha. */
    public void repassar(UUID quem, byte[] opus) {
        // Checked on every packet, so muting takes effect even while a test tone is playing.
        if (quem == null || opus == null || calados.contains(quem)) return;
        UUID linhaId = linhaDe.get(quem);
        Linha linha = linhaId == null ? null : linhas.get(linhaId);
        StaticAudioChannel canal = linha == null ? null : linha.canalDe(quem);
        // Sending on a channel that is already closed is skipped, so no failure gets logged for
        // it.
        if (canal == null || canal.isClosed()) return;
        try {
            canal.send(opus);
        } catch (Throwable falha) {
            queixarComParcimonia(quem, falha);
        }
    }

    // ---------------------------------------------------------------------
    // Tom de teste
    // ---------------------------------------------------------------------

    /**
     * Codifica um tom senoidal e o envia pelo canal do jogador, como se fosse a voz dele.
     *
     * @return quantos pacotes vão sair; 0 se não há como enviar.
     */
    public int tomDeTeste(UUID quem, int duracaoMs) {
        VoicechatServerApi voz = api;
        if (voz == null || quem == null || !naLinha(quem)) return 0;
        OpusEncoder codificador;
        try {
            codificador = voz.createEncoder();
        } catch (Throwable semCodificador) {
            CelularMod.LOGGER.warn("[Modern Phone] test tone has no encoder: {}", semCodificador.toString());
            return 0;
        }
        if (codificador == null) return 0;
        // For example, 1000 ms gives 48,000 samples, which is 50 packets. Anything under 20 ms
        // still sends one packet. duracaoMs times 48,000 overflows int above about 44,700 ms.
        int pacotes = Math.max(1, (duracaoMs * AMOSTRAS_POR_SEGUNDO / 1_000) / AMOSTRAS_POR_PACOTE);
        // Thread própria, pois o laço dorme 20 ms entre pacotes.
        Thread emissor = new Thread(() -> emitirTom(codificador, quem, pacotes), "phone-test-tone");
        // A daemon thread, so a tone still playing does not keep the JVM from shutting down.
        emissor.setDaemon(true);
        emissor.start();
        CelularMod.LOGGER.info("[Modern Phone][voice] test tone of {} packet(s) going out over {}'s voice", pacotes, quem);
        return pacotes;
    }

    /** Gera e envia os pacotes do tom, um a cada 20 ms, e fecha o codificador no fim. */
    private void emitirTom(OpusEncoder codificador, UUID quem, int pacotes) {
        try {
            short[] quadro = new short[AMOSTRAS_POR_PACOTE];
            for (int pacote = 0; pacote < pacotes; pacote++) {
                for (int i = 0; i < quadro.length; i++) {
                    // The phase counts from the first sample of the whole tone, not of each
                    // packet, so the wave has no break between packets.
                    double fase = 2 * Math.PI * TOM_HZ * (pacote * (double) quadro.length + i) / AMOSTRAS_POR_SEGUNDO;
                    quadro[i] = (short) (Math.sin(fase) * TOM_AMPLITUDE);
                }
                repassar(quem, codificador.encode(quadro));
                Thread.sleep(20L);
            }
        } catch (InterruptedException interrompido) {
            // Restores the interrupt flag. The finally block still closes the encoder.
            Thread.currentThread().interrupt();
        } catch (Throwable falha) {
            CelularMod.LOGGER.warn("[Modern Phone][voice] test tone stopped: {}", falha.toString());
        } finally {
            try { codificador.close(); } catch (Throwable ignorada) { }
        }
    }

    /** ms da última queixa de fala que não passou. */
    private volatile long ultimaQueixaMs;

    /** Loga a falha de envio no máximo uma vez a cada {@link #ESPACO_ENTRE_QUEIXAS_MS}. */
    private void queixarComParcimonia(UUID quem, Throwable falha) {
        long agora = System.currentTimeMillis();
        // Reading and updating this field is not atomic, so two threads failing at once may each
        // log a warning.
        if (agora - ultimaQueixaMs > ESPACO_ENTRE_QUEIXAS_MS) {
            ultimaQueixaMs = agora;
            CelularMod.LOGGER.warn("[Modern Phone] voice from {} did not go through: {} (throttled)", quem, falha.toString());
        }
    }

    // ---------------------------------------------------------------------
    // Consulta do estado
    // ---------------------------------------------------------------------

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

    private static String apelido(ServerPlayer jogador, UUID quem) {
        // Offline players are shown by the first 8 characters of their UUID, the first
        // dash-separated group.
        return jogador != null ? jogador.getGameProfile().getName() : quem.toString().substring(0, 8);
    }
}
