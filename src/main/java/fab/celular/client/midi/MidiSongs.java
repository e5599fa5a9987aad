package fab.celular.client.midi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fab.celular.CelularMod;
import fab.celular.data.music.SongEvents;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_6880;

/**
 * A biblioteca de músicas MIDI do celular.
 *
 * <p>O Minecraft não toca MIDI, então cada nota do arquivo vira uma nota de
 * <em>note block</em> num dos 16 timbres ({@link Familia}), e a partitura
 * resultante é guardada no formato de {@link SongEvents}.
 *
 * <p><b>Do baixar.</b> Usamos o {@link HttpClient} do Java, só com links http/https,
 * e com teto de tamanho ({@link #MAX_ARQUIVO}): um .mid só traz notas, então 1 MB
 * já é uma música inteira.
 *
 * <p><b>Do converter.</b> {@code javax.sound.midi.Sequence} entrega cada evento com
 * seu tick; a gente reconta o tempo real (seguindo as mudanças de andamento) e põe
 * cada nota no tique de 50 ms do jogo em que ela soava.
 *
 * <p><b>Dos instrumentos.</b> O note block tem 16 sons, o General MIDI tem 128
 * programas: cada programa cai no timbre mais parecido ({@link #familia}) e a
 * percussão do canal 10 no bumbo, na caixa ou no chimbal ({@link #bateria}).
 *
 * <p>As músicas ficam salvas em JSON na pasta {@code phone_midi} do jogo.
 */
public final class MidiSongs {

    /** Os 16 sons de note block; o ordinal é o código de instrumento gravado na partitura. */
    public enum Familia {
        HARP(class_3417.field_15114),
        BASS(class_3417.field_14624),
        PLING(class_3417.field_14622),
        BELL(class_3417.field_14793),
        FLUTE(class_3417.field_14989),
        GUITAR(class_3417.field_14903),
        CHIME(class_3417.field_14725),
        XYLOPHONE(class_3417.field_14776),
        IRON_XYLOPHONE(class_3417.field_18308),
        COW_BELL(class_3417.field_18309),
        DIDGERIDOO(class_3417.field_18310),
        BIT(class_3417.field_18311),
        BANJO(class_3417.field_18312),
        SNARE(class_3417.field_14708),
        HAT(class_3417.field_15204),
        BASEDRUM(class_3417.field_15047);

        private final class_6880<class_3414> som;

        private Familia(class_6880<class_3414> som) {
            this.som = som;
        }

        public class_3414 som() {
            return som.comp_349();
        }

        /** Índice (= ordinal) de um código de instrumento voltando a cair num timbre válido. */
        public static Familia de(int indice) {
            Familia[] todas = values();
            // floorMod wraps any code, negative ones included, into 0..15. For example, -1 gives
            // 15 (BASEDRUM) and 17 gives 1 (BASS).
            return todas[Math.floorMod(indice, todas.length)];
        }
    }

    /** A música: como chama, de onde veio o arquivo e a partitura em si. */
    public record Song(String nome, String origem, byte[] eventos) {
        public int notas() {
            return SongEvents.quantidade(eventos);
        }

        public int duracaoSeg() {
            // Integer division drops the partial second, so 59 ticks report as 2 s.
            return SongEvents.duracaoTicks(eventos) / 20;
        }

        public long id() {
            return SongEvents.assinatura(eventos);
        }
    }

    /** Teto do que a gente aceita baixar/ler. MIDI é minúsculo por natureza — isso é folga. */
    private static final int MAX_ARQUIVO = 1024 * 1024;
    private static final Duration ESPERA = Duration.ofSeconds(15);
    /** Nota do MIDI que vira a 0 do note block (F#3, a mais grave). */
    private static final int NOTA_BASE = 54;
    /** Microssegundos por tique de 50 ms — a unidade do jogo. */
    private static final double US_POR_TIQUE = 50_000.0;

    /** A coleção — preenchida uma vez por sessão a partir do disco, crescendo com os downloads. */
    private static final List<Song> ACERVO = new CopyOnWriteArrayList<>();
    private static volatile boolean carregado = false;
    private static volatile boolean ocupado = false;
    /** Último recado da tela ("Downloading…", "Done: …", "No internet…"). */
    private static volatile String recado = "";
    private static volatile boolean recadoEhErro = false;

    private MidiSongs() {
    }

    /** A pasta das músicas MIDI, dentro da pasta do jogo. */
    public static Path pasta() {
        return class_310.method_1551().field_1697.toPath().resolve("phone_midi");
    }

    /** A coleção já carregada, na ordem em que apareceu (baixadas e importadas entram juntas). */
    public static List<Song> lista() {
        // The flag is set before the read is queued, so later calls return at once. The list may
        // still be empty or partly filled while the background read runs.
        if (!carregado) {
            carregado = true;
            class_156.method_18349().execute(MidiSongs::lerDoDisco);
        }
        return ACERVO;
    }

    public static boolean ocupado() {
        return ocupado;
    }

    public static String recado() {
        return recado;
    }

    public static boolean recadoEhErro() {
        return recadoEhErro;
    }

    private static void avisar(String texto, boolean erro) {
        recado = texto;
        recadoEhErro = erro;
    }

    /** Recarrega do disco as músicas salvas em sessões anteriores. */
    private static void lerDoDisco() {
        Path pasta = pasta();
        // A missing folder just means an empty library, with nothing logged.
        if (!Files.isDirectory(pasta)) return;
        try (Stream<Path> arquivos = Files.list(pasta)) {
            // The files are named by the hex song id (see salvarNoDisco). Sorting by file name
            // therefore loads them in id order, not in the order they were downloaded.
            List<Path> jsons = arquivos
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .toList();
            for (Path arquivo : jsons) {
                try {
                    JsonObject raiz = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    byte[] fita = Base64.getDecoder().decode(raiz.get("eventos").getAsString());
                    // A score that fails validation is skipped without a log line.
                    if (!SongEvents.valido(fita)) continue;
                    // "origem" is optional in the JSON and falls back to an empty string. A
                    // missing "nome" or "eventos" throws and is caught below.
                    guardarNaLista(new Song(raiz.get("nome").getAsString(),
                            raiz.has("origem") ? raiz.get("origem").getAsString() : "", fita));
                } catch (Exception estragado) {
                    CelularMod.LOGGER.warn("[Modern Phone] unreadable song at {}: {}",
                            arquivo, estragado.toString());
                }
            }
        } catch (Exception falha) {
            CelularMod.LOGGER.warn("[Modern Phone] couldn't read the music folder: {}", falha.toString());
        }
    }

    /** Põe na lista se ainda não for repetida ({@code true} = entrou). */
    private static boolean guardarNaLista(Song musica) {
        // Duplicates are judged by the score signature, not by name or origin. The same notes
        // under another name count as already present.
        long id = musica.id();
        for (Song ja : ACERVO) {
            if (ja.id() == id) return false;
        }
        ACERVO.add(musica);
        return true;
    }

    private static void salvarNoDisco(Song musica) {
        try {
            Path pasta = pasta();
            Files.createDirectories(pasta);
            JsonObject raiz = new JsonObject();
            raiz.addProperty("nome", musica.nome());
            raiz.addProperty("origem", musica.origem());
            raiz.addProperty("ticks", SongEvents.duracaoTicks(musica.eventos()));
            raiz.addProperty("notas", musica.notas());
            raiz.addProperty("eventos", Base64.getEncoder().encodeToString(musica.eventos()));
            // The file name comes from the song id, so saving the same score again overwrites the
            // same file.
            Files.writeString(pasta.resolve(Long.toHexString(musica.id()) + ".json"), raiz.toString(),
                    StandardCharsets.UTF_8);
        } catch (Exception falha) {
            CelularMod.LOGGER.warn("[Modern Phone] couldn't save the song: {}", falha.toString());
        }
    }

    /** Baixa um .mid de uma URL, converte e guarda na lista. Só roda de um por vez. */
    public static void baixar(String endereco) {
        // A request made while another download or import runs is dropped silently, with no
        // message.
        if (ocupado) return;
        // Null becomes an empty string, which has no scheme and is rejected by the protocol check.
        final String url = endereco == null ? "" : endereco.trim();
        final URI destino;
        try {
            destino = URI.create(url);
        } catch (Exception naoEhUrl) {
            avisar("Invalid link.", true);
            return;
        }
        String protocolo = destino.getScheme() == null ? "" : destino.getScheme().toLowerCase(Locale.ROOT);
        if (!protocolo.equals("http") && !protocolo.equals("https")) {
            avisar("Only http:// or https:// links.", true);
            return;
        }

        // The busy flag is raised on the caller's thread before the task is queued. The finally
        // block on the worker is the only place that lowers it again.
        ocupado = true;
        avisar("Downloading\u2026", false);
        class_156.method_18349().execute(() -> {
            try {
                byte[] arquivo = puxar(destino);
                byte[] fita = converter(arquivo);
                Song musica = new Song(nomeDaUrl(destino), url, fita);
                if (guardarNaLista(musica)) {
                    salvarNoDisco(musica);
                    avisar("Done: " + musica.nome() + " (" + musica.notas() + " notes).", false);
                } else {
                    avisar("That song is already in your library.", false);
                }
            } catch (Exception falha) {
                avisar(motivo(falha), true);
                CelularMod.LOGGER.warn("[Modern Phone] MIDI download failed: {}", falha.toString());
            } finally {
                ocupado = false;
            }
        });
    }

    /** Varre a pasta {@code phone_midi} e importa qualquer .mid ainda não conhecido. */
    public static void importarPasta() {
        if (ocupado) return;
        ocupado = true;
        avisar("Looking for files\u2026", false);
        class_156.method_18349().execute(() -> {
            int achados = 0;
            try {
                Path pasta = pasta();
                Files.createDirectories(pasta);
                try (Stream<Path> arquivos = Files.list(pasta)) {
                    for (Path arquivo : arquivos.filter(MidiSongs::ehMidi).sorted().toList()) {
                        try {
                            byte[] bruto = Files.readAllBytes(arquivo);
                            // Oversized local files are skipped without a log line and are not
                            // counted as found.
                            if (bruto.length > MAX_ARQUIVO) continue;
                            Song musica = new Song(semExtensao(arquivo.getFileName().toString()),
                                    "Local file", converter(bruto));
                            if (guardarNaLista(musica)) {
                                salvarNoDisco(musica);
                                achados++;
                            }
                        } catch (Exception ruim) {
                            CelularMod.LOGGER.warn("[Modern Phone] unreadable MIDI at {}: {}", arquivo, ruim.toString());
                        }
                    }
                }
                // Only files that actually entered the list are counted. Known duplicates and
                // unreadable files leave the count unchanged.
                avisar(achados == 0 ? "No new .mid in the phone_midi folder."
                        : achados + " song(s) imported.", false);
            } catch (Exception falha) {
                avisar("Couldn't read the phone_midi folder.", true);
                CelularMod.LOGGER.warn("[Modern Phone] folder scan failed: {}", falha.toString());
            } finally {
                ocupado = false;
            }
        });
    }

    private static boolean ehMidi(Path arquivo) {
        String nome = arquivo.getFileName().toString().toLowerCase(Locale.ROOT);
        return nome.endsWith(".mid") || nome.endsWith(".midi");
    }

    private static String semExtensao(String nome) {
        int ponto = nome.lastIndexOf('.');
        // The "ponto > 0" check keeps a name that starts with its only dot (".mid") whole instead
        // of returning an empty string.
        return ponto > 0 ? nome.substring(0, ponto) : nome;
    }

    /** Nome "natural" pra música vinda de uma URL: o último pedaço do caminho, sem a extensão. */
    static String nomeDaUrl(URI destino) {
        String caminho = destino.getPath() == null ? "" : destino.getPath();
        int barra = caminho.lastIndexOf('/');
        String nome = semExtensao(barra >= 0 ? caminho.substring(barra + 1) : caminho);
        nome = nome.replace('_', ' ').trim();
        // A URL ending in "/" or with no path falls back to the generic name.
        return nome.isEmpty() ? "Downloaded song" : nome;
    }

    private static String motivo(Exception falha) {
        String texto = falha.getMessage() == null ? "" : falha.getMessage();
        // Mensagens de tamanho e de leitura já saem prontas pro usuário;
        // o resto de rede/IO vira um aviso genérico.
        if (falha instanceof IOException && !texto.startsWith("File too large")
                && !texto.startsWith("Couldn't")) {
            return "No internet or the site is down.";
        }
        return texto.isEmpty() ? "Couldn't read this file." : texto;
    }

    /** Baixa a URL pra bytes, com teto de tamanho e conferência de que é mesmo um MIDI. */
    private static byte[] puxar(URI destino) throws Exception {
        HttpClient cliente = HttpClient.newBuilder()
                .connectTimeout(ESPERA)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest pedido = HttpRequest.newBuilder(destino)
                .timeout(ESPERA)
                .header("User-Agent", "celular-mod")
                .GET()
                .build();
        HttpResponse<InputStream> resposta = cliente.send(pedido, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream corpo = resposta.body()) {
            // The try-with-resources closes the body stream on the error paths too.
            if (resposta.statusCode() != 200) {
                throw new IOException("The site returned " + resposta.statusCode() + ".");
            }
            String tipo = resposta.headers().firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
            String caminho = destino.getPath() == null ? "" : destino.getPath().toLowerCase(Locale.ROOT);
            // Either signal is enough: a .mid/.midi path, or a content type containing "mid".
            boolean pareceMidi = caminho.endsWith(".mid") || caminho.endsWith(".midi") || tipo.contains("mid");
            if (!pareceMidi) {
                throw new IOException("That doesn't look like a MIDI (.mid).");
            }
            // Reading one byte past the cap tells an oversized file from one that is exactly 1 MB,
            // without pulling the whole body.
            byte[] dados = corpo.readNBytes(MAX_ARQUIVO + 1);
            if (dados.length > MAX_ARQUIVO) {
                throw new IOException("File too large (max. 1 MB).");
            }
            return dados;
        }
    }

    /**
     * O coração do negócio: lê o .mid inteiro de uma vez (em tick MIDI) e o reconta em
     * TIQUES reais de 50 ms, os do jogo. A gente segue o andamento mudar no caminho,
     * pra cada nota cair no instante em que soava. Cada nota vem do canal de quem a
     * tocava (programa de instrumento atual pros melódicos, número da percussão no
     * canal 10), vira uma nota de note block e entra sem duplicata no mesmo tique.
     * Lança {@link IllegalArgumentException} com recado legível (o texto cai direto na
     * tela) quando o arquivo não presta.
     */
    public static byte[] converter(byte[] bruto) throws Exception {
        final Sequence sequencia;
        try {
            sequencia = MidiSystem.getSequence(new ByteArrayInputStream(bruto));
        } catch (Exception naoEhMidi) {
            // The original exception is dropped, so only this text reaches the screen.
            throw new IllegalArgumentException("Couldn't read this MIDI.");
        }

        // Junta os eventos de todas as faixas e já ordena: SMF0 ou SMF1, vira um ouvido só.
        List<MidiEvent> linha = new ArrayList<>();
        for (Track trilha : sequencia.getTracks()) {
            for (int i = 0; i < trilha.size(); i++) linha.add(trilha.get(i));
        }
        // List.sort is stable, so events on the same tick keep their track-by-track order. A tempo
        // change in track 0 comes before notes from later tracks on that tick.
        linha.sort(Comparator.comparingLong(MidiEvent::getTick));

        // max(1) keeps a zero resolution from dividing by zero below.
        int resolucao = Math.max(1, sequencia.getResolution());
        // PPQ (por batida): o tick vira microssegundo pelo andamento (500000 µs por
        // batida até um metaevento 0x51 dizer o contrário). SMPTE: a subdivisão já
        // DIZ o tempo real de um tick, e ele não se ajusta por metaevento.
        boolean porBatida = sequencia.getDivisionType() == Sequence.PPQ;
        // For PPQ 480 at the default tempo, one tick is 500000 / 480 ≈ 1041.7 µs. For SMPTE, the
        // division type is the frame rate. At 25 fps with 40 ticks per frame, one tick is
        // 1,000,000 / 1000 = 1000 µs.
        double usPorTickMidi = porBatida
                ? 500_000.0 / resolucao
                : 1_000_000.0 / (sequencia.getDivisionType() * resolucao);

        int[] programa = new int[16]; // programa de instrumento atual por canal
        Set<Integer> jaTocadas = new HashSet<>();
        byte[] fita = new byte[30000]; // até 6000 notas de 5 bytes
        int quantas = 0;
        double us = 0.0;
        long tickAnterior = 0;

        eventos:
        for (MidiEvent evento : linha) {
            // O andamento em vigor nesse trecho é o que regia o tempo desde o evento
            // anterior — por isso a conta avança ANTES da mudança valer.
            us += (evento.getTick() - tickAnterior) * usPorTickMidi;
            tickAnterior = evento.getTick();
            MidiMessage recado = evento.getMessage();

            if (porBatida && recado instanceof MetaMessage meta && meta.getType() == 0x51) {
                byte[] dados = meta.getData();
                if (dados.length >= 3) {
                    // The tempo is a 24-bit big-endian value. The bytes 07 A1 20 give 500000 µs
                    // per beat (120 BPM).
                    int usPorBatida = ((dados[0] & 0xFF) << 16) | ((dados[1] & 0xFF) << 8) | (dados[2] & 0xFF);
                    // A zero tempo is ignored, so the previous rate stays in force.
                    if (usPorBatida > 0) usPorTickMidi = usPorBatida / (double) resolucao;
                }
                continue;
            }

            if (!(recado instanceof ShortMessage curto)) continue;

            if (curto.getCommand() == ShortMessage.PROGRAM_CHANGE) {
                programa[curto.getChannel()] = curto.getData1();
                continue;
            }
            // A NOTE_ON with velocity 0 is a note-off by MIDI convention and is skipped like one.
            if (curto.getCommand() != ShortMessage.NOTE_ON || curto.getData2() <= 0) continue;

            // The tick is rounded to the nearest game tick. For example, 1,234,000 µs / 50,000 =
            // 24.68, which becomes tick 25.
            int tique = (int) Math.round(us / US_POR_TIQUE);
            // Passou de 12000 tiques (~10 min): o resto some.
            if (tique > 12000) break;
            // Channel index 9 is MIDI channel 10, since channels are counted from zero here.
            boolean percussao = curto.getChannel() == 9;
            int familia = percussao ? bateria(curto.getData1()) : familia(programa[curto.getChannel()]);
            // Drums always use note 12, which plays at pitch 1.0 in SongPlayer.
            int nota = percussao ? 12 : paraNoteBlock(curto.getData1());

            // Mesma nota do mesmo timbre no mesmo tique = um acorde com várias
            // vozes do mesmo timbre; soa uma vez só.
            int chave = (tique << 9) | (familia << 5) | nota;
            if (!jaTocadas.add(chave)) continue;
            // 6000 notes at 5 bytes each fill exactly the 30000-byte buffer.
            if (quantas >= 6000) break eventos;

            SongEvents.escrever(fita, quantas++, tique, familia, nota, Math.min(127, curto.getData2()));
        }

        if (quantas == 0) {
            throw new IllegalArgumentException("This MIDI has no notes to play.");
        }
        // The result is trimmed to the notes actually written: 5 bytes per note.
        return Arrays.copyOf(fita, quantas * 5);
    }

    /** Programa de instrumento do General MIDI agrupado no timbre de note block mais parecido. */
    private static int familia(int programa) {
        if (programa < 8) return Familia.HARP.ordinal();          // pianos
        if (programa < 16) return Familia.BELL.ordinal();         // glockenspiel, caixinhas
        if (programa < 24) return Familia.BIT.ordinal();          // órgãos
        if (programa < 32) return Familia.GUITAR.ordinal();       // violões, guitarras, distorção
        if (programa < 40) return Familia.BASS.ordinal();         // baixos
        if (programa < 56) return Familia.HARP.ordinal();         // cordas, orquestra
        if (programa < 64) return Familia.DIDGERIDOO.ordinal();   // metais
        if (programa < 80) return Familia.FLUTE.ordinal();        // madeiras
        if (programa < 88) return Familia.BIT.ordinal();          // leads sintetizados
        if (programa < 96) return Familia.PLING.ordinal();        // pads
        if (programa < 104) return Familia.CHIME.ordinal();       // efeitos sintetizados
        if (programa < 112) return Familia.BANJO.ordinal();       // étnicos (sitar, banjo)
        if (programa < 120) return Familia.IRON_XYLOPHONE.ordinal(); // percussivos
        return Familia.COW_BELL.ordinal();                        // efeitos sonoros
    }

    /** Percussão do canal 10 mapeada no bumbo, na caixa ou no chimbal. */
    private static int bateria(int nota) {
        return switch (nota) {
            case 35, 36, 41, 43, 45, 47, 48, 50 -> Familia.BASEDRUM.ordinal();   // bumbos e tons
            case 37, 38, 39, 40 -> Familia.SNARE.ordinal();                      // caixas, aro, palmas
            default -> Familia.HAT.ordinal();                                    // chimbais, pratos e o resto
        };
    }

    /** Nota MIDI levada pra faixa 0–24 do note block, deslocando por oitavas até caber. */
    private static int paraNoteBlock(int notaMidi) {
        // Notes are moved by whole octaves until they fit. MIDI 30 gives -24, which becomes 0.
        // MIDI 91 gives 37, which becomes 25 and then 13.
        int n = notaMidi - NOTA_BASE;
        while (n < 0) n += 12;
        while (n >= 25) n -= 12;
        return n;
    }
}
