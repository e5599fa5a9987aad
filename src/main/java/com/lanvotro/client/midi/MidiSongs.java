package com.lanvotro.client.midi;

import com.lanvotro.data.music.SongEvents;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Acervo de músicas MIDI do jogador, do lado do cliente.
 *
 * <p>Importação: o jogador baixa um .mid por um LINK ({@link #baixar}) ou põe arquivos em
 * {@code phone_midi/} e pede "ler a pasta" ({@link #importarPasta}). Dos dois jeitos cada
 * MIDI vira a mesma fita de eventos {@code [tick, timbre, altura, vol]} guardada em
 * {@code phone_midi/<assinatura>.json}. Não vem acervo de fábrica.
 *
 * <p>A pasta fica dentro do diretório do jogo: {@code .minecraft\phone_midi\} (ao lado de
 * {@code saves\}, {@code logs\} e {@code screenshots\}).
 */
public final class MidiSongs {

    /** Limite do arquivo lido ou baixado: 1 MiB. */
    private static final int MAX_ARQUIVO = 1024 * 1024;

    /** Timbre de bloco musical usado na fita. */
    public enum Familia {
        HARP(SoundEvents.NOTE_BLOCK_HARP),
        BASS(SoundEvents.NOTE_BLOCK_BASS),
        PLING(SoundEvents.NOTE_BLOCK_PLING),
        BELL(SoundEvents.NOTE_BLOCK_BELL),
        FLUTE(SoundEvents.NOTE_BLOCK_FLUTE),
        GUITAR(SoundEvents.NOTE_BLOCK_GUITAR),
        CHIME(SoundEvents.NOTE_BLOCK_CHIME),
        XYLOPHONE(SoundEvents.NOTE_BLOCK_XYLOPHONE),
        IRON_XYLOPHONE(SoundEvents.NOTE_BLOCK_IRON_XYLOPHONE),
        COW_BELL(SoundEvents.NOTE_BLOCK_COW_BELL),
        DIDGERIDOO(SoundEvents.NOTE_BLOCK_DIDGERIDOO),
        BIT(SoundEvents.NOTE_BLOCK_BIT),
        BANJO(SoundEvents.NOTE_BLOCK_BANJO),
        SNARE(SoundEvents.NOTE_BLOCK_SNARE),
        HAT(SoundEvents.NOTE_BLOCK_HAT),
        BASEDRUM(SoundEvents.NOTE_BLOCK_BASEDRUM);

        private final Holder<SoundEvent> som;
        Familia(Holder<SoundEvent> som) { this.som = som; }

        public SoundEvent som() { return som.value(); }

        public static Familia de(int indice) {
            Familia[] todas = Familia.values();
            // floorMod wraps any index, including a negative one, into 0..15. A corrupt instrument
            // byte therefore still picks a sound instead of throwing.
            return todas[Math.floorMod(indice, todas.length)];
        }
    }

    /** Uma música guardada (na memória e em disco). */
    public record Song(String nome, String origem, byte[] eventos) {
        public int notas() { return SongEvents.quantidade(eventos); }
        public int duracaoSeg() { return SongEvents.duracaoTicks(eventos) / 20; }
        /** Assinatura da fita: chave que evita repetir a mesma música no acervo. */
        public long id() { return SongEvents.assinatura(eventos); }
    }

    private static final Duration ESPERA = Duration.ofSeconds(15);
    /** Nota MIDI que vira a nota 0 do bloco musical — ver {@link #paraNoteBlock}. */
    private static final int NOTA_BASE = 54;
    /** µs por tique do jogo (20/s, 50 ms). */
    private static final double US_POR_TIQUE = 50_000d;

    private static final List<Song> ACERVO = new CopyOnWriteArrayList<>();
    private static volatile boolean carregado = false;
    private static volatile boolean ocupado = false;
    private static volatile String recado = "";
    private static volatile boolean recadoEhErro = false;

    private MidiSongs() {}

    /** Pasta do acervo ({@code phone_midi/} dentro do {@code .minecraft}) — o jogador põe os .mid aqui. */
    public static java.nio.file.Path pasta() {
        return net.minecraft.client.Minecraft.getInstance().gameDirectory.toPath().resolve("phone_midi");
    }

    /** Acervo atual (lido do disco em segundo plano na 1ª chamada). */
    public static List<Song> lista() {
        // The flag is set before the read is scheduled, so the disk is read only once. Callers may
        // get an empty or partly filled list until the background read finishes.
        if (!carregado) {
            carregado = true;
            net.minecraft.Util.backgroundExecutor().execute(MidiSongs::lerDoDisco);
        }
        return ACERVO;
    }

    public static boolean ocupado() { return ocupado; }
    public static String recado() { return recado; }
    public static boolean recadoEhErro() { return recadoEhErro; }
    private static void avisar(String texto, boolean erro) { recado = texto; recadoEhErro = erro; }

    // ---- disco ----

    /** Relê os .json salvos em {@code phone_midi/} pra {@link #ACERVO}. */
    private static void lerDoDisco() {
        java.nio.file.Path pasta = pasta();
        if (!java.nio.file.Files.isDirectory(pasta)) return;
        try (java.util.stream.Stream<java.nio.file.Path> arquivos = java.nio.file.Files.list(pasta)) {
            List<java.nio.file.Path> jsons = arquivos
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(java.util.Comparator.comparing(java.nio.file.Path::getFileName))
                    .toList();
            for (java.nio.file.Path arquivo : jsons) {
                try {
                    com.google.gson.JsonObject raiz = com.google.gson.JsonParser
                            .parseString(java.nio.file.Files.readString(arquivo, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    byte[] fita = java.util.Base64.getDecoder().decode(raiz.get("eventos").getAsString());
                    // Tapes that fail validation are skipped without a log entry. Other parse
                    // errors are logged and skipped, so one bad file never stops the others from
                    // loading.
                    if (!SongEvents.valido(fita)) continue;
                    guardarNaLista(new Song(raiz.get("nome").getAsString(),
                            raiz.has("origem") ? raiz.get("origem").getAsString() : "", fita));
                } catch (Exception estragado) {
                    com.lanvotro.CelularMod.LOGGER.warn(
                            "[Modern Phone] unreadable song at {}: {}", arquivo, estragado.toString());
                }
            }
        } catch (Exception falha) {
            com.lanvotro.CelularMod.LOGGER.warn("[Modern Phone] couldn't read the music folder: {}", falha.toString());
        }
    }

    /** Põe no acervo, sem repetir a mesma fita (mesma assinatura). Devolve {@code false} se já havia. */
    private static boolean guardarNaLista(Song musica) {
        long id = musica.id();
        // Checking and then adding is not atomic. Two imports running at once could both pass the
        // check; the `ocupado` flag is what keeps imports one at a time.
        for (Song ja : ACERVO) if (ja.id() == id) return false;
        ACERVO.add(musica);
        return true;
    }

    /** Grava {@code phone_midi/<assinatura-hex>.json} com nome/origem/contagens + a fita em Base64. */
    private static void salvarNoDisco(Song musica) {
        try {
            java.nio.file.Path pasta = pasta();
            java.nio.file.Files.createDirectories(pasta);
            com.google.gson.JsonObject raiz = new com.google.gson.JsonObject();
            raiz.addProperty("nome", musica.nome());
            raiz.addProperty("origem", musica.origem());
            raiz.addProperty("ticks", SongEvents.duracaoTicks(musica.eventos()));
            raiz.addProperty("notas", musica.notas());
            raiz.addProperty("eventos", java.util.Base64.getEncoder().encodeToString(musica.eventos()));
            // The file is named after the tape's signature, so saving the same tape again
            // overwrites it instead of creating a copy.
            java.nio.file.Files.writeString(pasta.resolve(Long.toHexString(musica.id()) + ".json"), raiz.toString(),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception falha) {
            com.lanvotro.CelularMod.LOGGER.warn("[Modern Phone] couldn't save the song: {}", falha.toString());
        }
    }

    // ---- importação ----

    /**
     * Baixa um .mid de um LINK HTTP(S) e guarda em {@link #ACERVO} (+{@link #salvarNoDisco}). Nome da música = nome
     * do arquivo. Assíncrono; o resultado aparece em {@link #recado}.
     */
    public static void baixar(String endereco) {
        // Only one download or folder scan runs at a time. A second request while busy is dropped
        // silently.
        if (ocupado) return;
        String url = endereco == null ? "" : endereco.trim();
        URI destino;
        try {
            destino = URI.create(url);
        } catch (Exception naoEhUrl) {
            avisar("Invalid link.", true);
            return;
        }
        // Requests without a scheme, such as a bare host, are rejected here with a message instead
        // of failing later in the HTTP client.
        String protocolo = destino.getScheme() == null ? "" : destino.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (!protocolo.equals("http") && !protocolo.equals("https")) {
            avisar("Only http:// or https:// links.", true);
            return;
        }
        // The busy flag is set on the calling thread before the task is queued, and cleared in
        // finally, so a failure cannot leave it stuck.
        ocupado = true;
        avisar("Downloading…", false);
        net.minecraft.Util.backgroundExecutor().execute(() -> {
            try {
                byte[] arquivo = puxar(destino);
                byte[] fita = converter(arquivo);
                Song musica = new Song(nomeDaUrl(destino), url, fita);
                if (guardarNaLista(musica)) {
                    salvarNoDisco(musica);
                    avisar("Done: " + musica.nome() + " (" + musica.notas() + " notes).", false);
                } else avisar("That song is already in your library.", false);
            } catch (Exception falha) {
                avisar(motivo(falha), true);
                com.lanvotro.CelularMod.LOGGER.warn("[Modern Phone] MIDI download failed: {}", falha.toString());
            } finally {
                ocupado = false;
            }
        });
    }

    /**
     * Importa toda .mid/.midi em {@code phone_midi/} (a pasta mora dentro do {@code .minecraft}), ignorando a que
     * já está no acervo. Assíncrono; a contagem aparece em {@link #recado}.
     */
    public static void importarPasta() {
        if (ocupado) return;
        ocupado = true;
        avisar("Looking for files…", false);
        net.minecraft.Util.backgroundExecutor().execute(() -> {
            int achados = 0;
            try {
                java.nio.file.Path pasta = pasta();
                java.nio.file.Files.createDirectories(pasta);
                try (java.util.stream.Stream<java.nio.file.Path> arquivos = java.nio.file.Files.list(pasta)) {
                    for (java.nio.file.Path arquivo : arquivos.filter(MidiSongs::ehMidi).sorted().toList()) {
                        try {
                            byte[] bruto = java.nio.file.Files.readAllBytes(arquivo);
                            // Files over 1 MiB are skipped without a log entry or any mention in
                            // the count.
                            if (bruto.length > MAX_ARQUIVO) continue;
                            Song musica = new Song(semExtensao(arquivo.getFileName().toString()), "Local file", converter(bruto));
                            if (guardarNaLista(musica)) { salvarNoDisco(musica); achados++; }
                        } catch (Exception ruim) {
                            com.lanvotro.CelularMod.LOGGER.warn("[Modern Phone] unreadable MIDI at {}: {}", arquivo, ruim.toString());
                        }
                    }
                }
                avisar(achados == 0 ? "No new .mid in the phone_midi folder." : achados + " song(s) imported.", false);
            } catch (Exception falha) {
                avisar("Couldn't read the phone_midi folder.", true);
                com.lanvotro.CelularMod.LOGGER.warn("[Modern Phone] folder scan failed: {}", falha.toString());
            } finally {
                ocupado = false;
            }
        });
    }

    private static boolean ehMidi(java.nio.file.Path arquivo) {
        String nome = arquivo.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return nome.endsWith(".mid") || nome.endsWith(".midi");
    }

    private static String semExtensao(String nome) {
        int ponto = nome.lastIndexOf('.');
        // A dot at position 0 is kept, so a name like ".mid" stays as is instead of becoming
        // empty.
        return ponto > 0 ? nome.substring(0, ponto) : nome;
    }

    /** Último segmento da URL sem a extensão (ex.: "musica" de "…/musica.mid"); padrão se vier vazio. */
    static String nomeDaUrl(URI destino) {
        String caminho = destino.getPath() == null ? "" : destino.getPath();
        int barra = caminho.lastIndexOf('/');
        String nome = semExtensao(barra >= 0 ? caminho.substring(barra + 1) : caminho);
        nome = nome.replace('_', ' ').trim();
        return nome.isEmpty() ? "Downloaded song" : nome;
    }

    /** Motivo legível de uma falha (erro de rede/sem internet, arquivo grande demais, MIDI inválido). */
    private static String motivo(Exception falha) {
        String texto = falha.getMessage() == null ? "" : falha.getMessage();
        // Messages from this class's own IOExceptions, "File too large" and "Couldn't…", are shown
        // as they are. Any other IOException is reported as a connection problem. The "The site
        // returned" and "doesn't look like a MIDI" messages fall into that group too.
        if (falha instanceof IOException && !texto.startsWith("File too large") && !texto.startsWith("Couldn't"))
            return "No internet or the site is down.";
        return texto.isEmpty() ? "Couldn't read this file." : texto;
    }

    /** Baixa os bytes do .mid (respeita o limite de tamanho; rejeita conteúdo que não é MIDI). */
    private static byte[] puxar(URI destino) throws Exception {
        HttpClient cliente = HttpClient.newBuilder().connectTimeout(ESPERA)
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        HttpRequest pedido = HttpRequest.newBuilder(destino).timeout(ESPERA)
                .header("User-Agent", "celular-mod").GET().build();
        HttpResponse<java.io.InputStream> resposta = cliente.send(pedido, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream corpo = resposta.body()) {
            if (resposta.statusCode() != 200) throw new IOException("The site returned " + resposta.statusCode() + ".");
            String tipo = resposta.headers().firstValue("content-type").orElse("").toLowerCase(java.util.Locale.ROOT);
            String caminho = destino.getPath() == null ? "" : destino.getPath().toLowerCase(java.util.Locale.ROOT);
            // Content is accepted if either the path extension or the content-type mentions MIDI.
            // The bytes themselves are checked later, when `converter` parses them.
            if (!caminho.endsWith(".mid") && !caminho.endsWith(".midi") && !tipo.contains("mid"))
                throw new IOException("That doesn't look like a MIDI (.mid).");
            // One byte past the limit is read so that an oversized body can be detected without
            // reading the whole stream.
            byte[] dados = corpo.readNBytes(MAX_ARQUIVO + 1);
            if (dados.length > MAX_ARQUIVO) throw new IOException("File too large (max. 1 MB).");
            return dados;
        }
    }

    // ---- conversão ----

    /**
     * Converte um MIDI (buffer .mid bruto) numa fita de eventos. Percorre TODOS os eventos do
     * MIDI (todos os canais/faixas), respeitando andamento (tick→µs com o tempo do MIDI),
     * guarda só NOTE_ON com velocidade > 0 e escolhe o timbre de cada nota: canal de bateria →
     * grave/caixa/chimbal pela nota, sempre no tom do meio; senão o timbre do programa do canal,
     * com a nota levada à faixa do bloco musical. A velocidade da nota MIDI fica guardada pra
     * dar o volume na hora de tocar.
     */
    public static byte[] converter(byte[] bruto) throws Exception {
        Sequence sequencia;
        try {
            sequencia = MidiSystem.getSequence(new ByteArrayInputStream(bruto));
        } catch (Exception naoEhMidi) {
            throw new IllegalArgumentException("Couldn't read this MIDI.");
        }

        // todos os eventos, na ordem do tempo (onde cada canal vive não importa)
        List<MidiEvent> linha = new ArrayList<>();
        for (javax.sound.midi.Track trilha : sequencia.getTracks()) {
            for (int i = 0; i < trilha.size(); i++) linha.add(trilha.get(i));
        }
        // The sort is stable, so events on the same tick keep their track order, and a program
        // change earlier in the same track is still applied before its note.
        linha.sort(java.util.Comparator.comparingLong(MidiEvent::getTick));

        int resolucao = Math.max(1, sequencia.getResolution());
        boolean porBatida = sequencia.getDivisionType() == Sequence.PPQ;
        // Tempo starts at the MIDI default of 500,000 µs per beat until a tempo meta event
        // arrives. Example: 480 PPQ gives about 1041.7 µs per MIDI tick. For SMPTE division the
        // type is frames per second, so 25 fps × 40 ticks/frame gives 1000 µs per tick.
        double usPorTickMidi = porBatida ? 500_000d / resolucao : 1_000_000d / (sequencia.getDivisionType() * resolucao);
        int[] programa = new int[16];              // instrumento atual de cada canal
        Set<Integer> jaTocadas = new HashSet<>();  // não repete a MESMA nota no mesmo tique
        byte[] fita = new byte[SongEvents.MAX_BYTES];  // 6000 notas × 5 bytes
        int quantas = 0;
        double us = 0d;
        long tickAnterior = 0;

        for (MidiEvent evento : linha) {
            // Elapsed time is accumulated with the tempo in force before this event, so a tempo
            // change only affects later gaps. The events must be sorted by tick for this sum to be
            // right.
            us += (evento.getTick() - tickAnterior) * usPorTickMidi;  // integra o andamento vigente
            tickAnterior = evento.getTick();
            MidiMessage recado = evento.getMessage();

            // Tempo meta events (0x51) only apply to PPQ files; in SMPTE timing the tick length
            // stays fixed. The event is consumed either way and never produces a note.
            if (porBatida && recado instanceof MetaMessage meta && meta.getType() == 0x51) {
                byte[] dados = meta.getData();
                if (dados.length >= 3) {
                    // The three data bytes form one 24-bit big-endian value of µs per beat.
                    // Example: 07 A1 20 gives 500,000, which is 120 BPM.
                    int usPorBatida = ((dados[0] & 0xFF) << 16) | ((dados[1] & 0xFF) << 8) | (dados[2] & 0xFF);
                    if (usPorBatida > 0) usPorTickMidi = (double) usPorBatida / resolucao;
                }
                continue;
            }
            if (!(recado instanceof ShortMessage curto)) continue;

            if (curto.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                programa[curto.getChannel()] = curto.getData1();
                continue;
            }
            // A NOTE_ON with velocity 0 is treated as a note-off and skipped, just like real
            // NOTE_OFF messages.
            if (curto.getCommand() != ShortMessage.NOTE_ON || curto.getData2() <= 0) continue;

            // The time is rounded to whole game ticks (50 ms). Example: 1,275,000 µs gives tick
            // 25.5, which rounds to 26.
            int tique = (int) Math.round(us / US_POR_TIQUE);
            // Stopping at 12,000 ticks caps a song at 600 s. Because events are in time order,
            // every later note would also be past the limit.
            if (tique > SongEvents.MAX_TICKS) break;  // limite de ~10 min

            // Channel 9, counted from zero, is General MIDI channel 10, the drum channel. Its
            // program changes are ignored.
            boolean percussao = curto.getChannel() == 9;
            // canal de bateria vira grave/caixa/chimbal pela nota;
            // qualquer outro canal soa no timbre do programa MIDI do canal.
            int familia = percussao ? bateria(curto.getData1()) : familia(programa[curto.getChannel()]);
            int nota = percussao ? 12 : paraNoteBlock(curto.getData1());  // percussão sempre no tom do meio

            // descarta a mesma nota repetida no mesmo instante (mesmo timbre+tom, mesmo tique)
            int chave = (tique << 9) | (familia << 5) | nota;
            if (!jaTocadas.add(chave)) continue;

            // A duplicate is filtered before this cap is checked, so only distinct notes count
            // toward the 6,000 that fit in the 30,000-byte buffer at 5 bytes each.
            if (quantas >= SongEvents.MAX_EVENTOS) break;  // limite de notas da fita
            SongEvents.escrever(fita, quantas++, tique, familia, nota, Math.min(127, curto.getData2()));
        }

        // A file that parses but yields no playable notes is rejected here, so an empty tape is
        // never returned or saved.
        if (quantas == 0) throw new IllegalArgumentException("This MIDI has no notes to play.");
        // The result is trimmed to the bytes actually written, 5 per note.
        return Arrays.copyOf(fita, quantas * SongEvents.BYTES);
    }

    // ---- mapeamento do patch GM para o timbre ----

    /**
     * Timbre do bloco pelo programa General MIDI do canal, em grupos de programas.
     */
    private static int familia(int programa) {
        if (programa < 8) return Familia.HARP.ordinal();         // 0-7 pianos: harpa
        if (programa < 16) return Familia.BELL.ordinal();        // 8-15 percussão cromática (celesta/glockenspiel/sinos): sino
        if (programa < 24) return Familia.BIT.ordinal();         // 16-23 órgão: 8-bit
        if (programa < 32) return Familia.GUITAR.ordinal();      // 24-31 violão/guitarra
        if (programa < 40) return Familia.BASS.ordinal();        // 32-39 baixo
        if (programa < 56) return Familia.HARP.ordinal();        // 40-55 cordas/coros
        if (programa < 64) return Familia.DIDGERIDOO.ordinal(); // 56-63 metais
        if (programa < 80) return Familia.FLUTE.ordinal();       // 64-79 palhetas e flautas
        if (programa < 88) return Familia.BIT.ordinal();         // 80-87 synth lead: 8-bit
        if (programa < 96) return Familia.PLING.ordinal();       // 88-95 synth pad: pling
        if (programa < 104) return Familia.CHIME.ordinal();      // 96-103 efeitos de synth: chime
        if (programa < 112) return Familia.BANJO.ordinal();      // 104-111 étnicos (sitar etc.): banjo
        if (programa < 120) return Familia.IRON_XYLOPHONE.ordinal(); // 112-119 percussivos: xilofone de ferro
        return Familia.COW_BELL.ordinal();                       // 120-127 efeitos sonoros: cowbell
    }

    /**
     * Bateria (canal 10) pela nota GM: bumbo e tons = grave, caixa/palmas = caixa, resto = chimbal.
     */
    private static int bateria(int nota) {
        return switch (nota) {
            case 35, 36, 41, 43, 45, 47, 48, 50  -> Familia.BASEDRUM.ordinal();  // bumbo/tons → grave
            case 37, 38, 39, 40                  -> Familia.SNARE.ordinal();     // aro/caixa/palmas/caixa eletrônica → caixa
            default                              -> Familia.HAT.ordinal();       // chimbal/pratos/efeitos → agudo
        };
    }

    /**
     * Leva uma nota MIDI à faixa do bloco musical (0..24, meio-tom cada, a partir da nota
     * MIDI {@link #NOTA_BASE}), saltando oitavas inteiras até caber.
     */
    private static int paraNoteBlock(int notaMidi) {
        // Example: MIDI note 54 gives block note 0, and 78 gives 24. Note 30 gives -24 and is
        // raised two octaves to 0. Note 90 gives 36 and is lowered one octave to 24.
        int n = notaMidi - NOTA_BASE;
        while (n < 0) n += 12;     // abaixo da faixa → sobe oitavas
        while (n >= 25) n -= 12;   // acima da faixa → desce oitavas
        return n;
    }
}
