package com.lanvotro.calls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Test helper: a game JVM on loopback, started from this JVM's class path. The dedicated server
 * ({@link #servidor}) reads console lines; a client ({@link #cliente}, through {@link Remoto}) reads
 * chat lines and runs {@link Passos} steps. Every output line is kept (and written to {@code log.txt}
 * in its directory).
 */
final class Processo implements AutoCloseable {

    /**
     * Per-step answer timeout. Line waits in esperarLinha allow three times this, which is 60 s.
     */
    private static final long ESPERA_MS = 20_000L;

    final String nome;
    private final Process processo;
    private final PrintWriter entrada;
    /**
     * The reader thread appends here while the test thread iterates in esperarLinha. A
     * copy-on-write list lets both run without a lock.
     */
    private final List<String> linhas = new CopyOnWriteArrayList<>();
    /**
     * Step answers are keyed by their id and kept out of linhas, so a text wait never matches one.
     */
    private final Map<String, String> respostas = new ConcurrentHashMap<>();
    private final AtomicInteger proximo = new AtomicInteger();

    private Processo(String nome, Path pasta, List<String> comando) {
        this.nome = nome;
        try {
            Files.createDirectories(pasta);
            // Standard error is merged into standard output, so the single reader thread drains
            // both pipes. Without that, a full stderr pipe could stall the child.
            processo = new ProcessBuilder(comando).directory(pasta.toFile()).redirectErrorStream(true).start();
        } catch (IOException falha) {
            throw new UncheckedIOException(falha);
        }
        entrada = new PrintWriter(processo.getOutputStream(), true, StandardCharsets.UTF_8);
        // The thread is a daemon so it never keeps the test JVM alive after the child ends.
        Thread leitor = new Thread(() -> ler(pasta.resolve("log.txt")), "output of " + nome);
        leitor.setDaemon(true);
        leitor.start();
    }

    /** A free loopback port for the server. */
    static int portaLivre() {
        // Port 0 lets the OS pick a port. The socket closes on return, so the server is free to
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException falha) {
            throw new UncheckedIOException(falha);
        }
    }

    /** net.minecraft.server.Main --port P --world DIR, each player of {@code ops} an operator; returns once it listens. */
    static Processo servidor(Path pasta, int porta, List<String> propriedades, String... ops) {
        List<String> args = new ArrayList<>(List.of("--port", String.valueOf(porta), "--world", pasta.resolve("world").toString(),
                "--gameDir", pasta.toString()));
        for (String op : ops) args.addAll(List.of("--op", op));
        Processo p = new Processo("server", pasta, java(propriedades, "net.minecraft.server.Main", args));
        // The server counts as started only once a line containing "Done!" appears.
        p.esperarLinha(l -> l.contains("Done!"), "the server start");
        return p;
    }

    /** The client start with --nogui --server localhost:P --username NAME --gameDir DIR; returns once the player is in. */
    static Processo cliente(Path pasta, int porta, String nome, List<String> propriedades) {
        Processo p = new Processo(nome, pasta, java(propriedades, Remoto.class.getName(),
                List.of("--nogui", "--server", "localhost:" + porta, "--username", nome, "--gameDir", pasta.toString())));
        p.esperarLinha(l -> l.contains("Logged in as " + nome), nome + " joining");
        // Logging in is not enough. The noMundo step must also report true within 200 polls.
        if (!p.ate("noMundo", 200)) throw new AssertionError(nome + " did not get into the world");
        return p;
    }

    private static List<String> java(List<String> propriedades, String principal, List<String> args) {
        List<String> comando = new ArrayList<>();
        // The child runs on the same Java installation as the test JVM.
        comando.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        comando.add("-Djava.awt.headless=true");
        comando.addAll(propriedades);
        // The same class path lets the child load Remoto, Passos and the game from the test build.
        comando.addAll(List.of("-cp", System.getProperty("java.class.path"), principal));
        comando.addAll(args);
        return comando;
    }

    private void ler(Path log) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter arquivo = new PrintWriter(Files.newBufferedWriter(log), true)) {
            String linha;
            while ((linha = in.readLine()) != null) {
                arquivo.println(linha);
                // A line of the form "@id value" is an answer printed by Remoto. The id is the
                // text between '@' and the first space.
                if (linha.startsWith("@")) {
                    int espaco = linha.indexOf(' ');
                    respostas.put(linha.substring(1, espaco), linha.substring(espaco + 1));
                } else {
                    linhas.add(linha);
                }
            }
        } catch (IOException fim) {
            // the process ended
        }
    }

    /** A line on the process's standard input: a console command (server), chat or a "/" command (client). */
    void digitar(String linha) {
        entrada.println(linha);
    }

    /** A client: /give the phone, use it once (it links to the player and opens), close it. */
    void pegarCelular() {
        digitar("/give @s celular:celular");
        dormir(300);
        passo("usarItem");
        if (!ate("celularAberto", 100)) throw new AssertionError(nome + "'s phone did not open");
        passo("fecharTela");
    }

    /** Runs the step of {@link Passos} in the client and returns what it gave. */
    String passo(String metodo, Object... args) {
        // Ids start at 1 and are unique for this process, so answers to different steps never
        // collide.
        String id = String.valueOf(proximo.incrementAndGet());
        // The line is sent as "@id<TAB>method<TAB>arg...", with each argument written through
        // toString. An argument holding a tab or a newline would split the line on the other side.
        StringBuilder linha = new StringBuilder("@").append(id).append('\t').append(metodo);
        for (Object a : args) linha.append('\t').append(a);
        entrada.println(linha);
        long limite = System.currentTimeMillis() + ESPERA_MS;
        while (!respostas.containsKey(id)) {
            // A dead process fails the step at once instead of waiting out the whole timeout.
            if (System.currentTimeMillis() > limite || !processo.isAlive()) throw new AssertionError(nome + ": no answer to " + metodo);
            dormir(10);
        }
        String resposta = respostas.remove(id);
        // Remoto answers "ok value" or "fail why". Only the value after "ok " is returned.
        if (!resposta.startsWith("ok ")) throw new AssertionError(nome + ": " + metodo + " " + resposta);
        return resposta.substring(3);
    }

    /** Repeats the step (one a tick) until it gives "true", at most {@code ticks} ticks. */
    boolean ate(String metodo, int ticks, Object... args) {
        for (int i = 0; i < ticks; i++) {
            // Each try costs a full step round trip plus 50 ms, so ticks only bounds the number of
            // tries, not the elapsed time.
            if ("true".equals(passo(metodo, args))) return true;
            dormir(50);
        }
        return false;
    }

    /** Waits until an output line holds the text; returns that line. */
    String esperarLinha(String trecho) {
        return esperarLinha(l -> l.contains(trecho), "\"" + trecho + "\"");
    }

    String esperarLinha(Predicate<String> teste, String oQue) {
        long limite = System.currentTimeMillis() + ESPERA_MS * 3;
        while (System.currentTimeMillis() < limite) {
            // Every line since the start is searched and none is consumed. A line printed before
            // the call still matches, and two waits can return the same line.
            for (String l : linhas) if (teste.test(l)) return l;
            // Liveness is checked only after the scan, so the last lines printed before the child
            // died still count.
            if (!processo.isAlive()) break;
            dormir(50);
        }
        throw new AssertionError(nome + ": no line for " + oQue);
    }

    /** The output lines so far. */
    List<String> linhas() {
        return List.copyOf(linhas);
    }

    boolean vivo() {
        return processo.isAlive();
    }

    static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException parar) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the process (a closed game: its connection drops). */
    @Override
    public void close() {
        // The process is asked to end first. It is killed forcibly if it has not ended within 10 s
        // or if the wait is interrupted.
        processo.destroy();
        try {
            if (!processo.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) processo.destroyForcibly();
        } catch (InterruptedException parar) {
            processo.destroyForcibly();
        }
    }
}
