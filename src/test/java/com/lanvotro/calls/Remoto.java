package com.lanvotro.calls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.Minecraft;

/**
 * Test helper, the main of a client subprocess: the real client start (net.minecraft.client.main.Main
 * with the same arguments), and one more kind of standard-input line. "@N step arg..." (tab-separated)
 * runs the static method {@code step} of {@link Passos} on the game thread and prints "@N ok value" or
 * "@N fail why"; every other line goes on to the game's own standard input (chat, "/" commands).
 */
public final class Remoto {

    private Remoto() {}

    public static void main(String[] args) throws Exception {
        // The start runs again in the class loader of one loader: this class and its steps go there too.
        if (net.minecraft.server.HostLoader.relaunchWithOneLoader(Remoto.class.getName(), args)) return;
        // The real standard input is kept here before System.in is replaced by the pipe.
        InputStream entrada = System.in;
        PipedOutputStream paraOJogo = new PipedOutputStream();
        // The game now reads its standard input from this pipe, which has a 64 KiB buffer.
        // Forwarded lines block once the game stops reading and the buffer is full.
        System.setIn(new PipedInputStream(paraOJogo, 1 << 16));
        Thread leitor = new Thread(() -> ler(entrada, paraOJogo), "Remote steps");
        leitor.setDaemon(true);
        leitor.start();
        net.minecraft.client.main.Main.main(args);
    }

    private static void ler(InputStream entrada, PipedOutputStream paraOJogo) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(entrada, StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = in.readLine()) != null) {
                if (!linha.startsWith("@")) {
                    // A line without '@' is passed on unchanged, with its newline restored and
                    // flushed, so the game sees it at once.
                    paraOJogo.write((linha + "\n").getBytes(StandardCharsets.UTF_8));
                    paraOJogo.flush();
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so an empty last argument still counts
                // toward the parameter count.
                String[] partes = linha.substring(1).split("\t", -1);
                while (Minecraft.getInstance() == null) Thread.sleep(20);
                // The step runs on the game thread. This reader only queues it and goes on
                // reading.
                Minecraft.getInstance().submit(() -> responder(partes));
            }
        } catch (IOException | InterruptedException fim) {
            // the test closed the input
        }
    }

    private static void responder(String[] partes) {
        String id = partes[0];
        Object[] argumentos = Arrays.copyOfRange(partes, 2, partes.length);
        String resposta;
        try {
            Method passo = null;
            for (Method m : Passos.class.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, and every argument is a
                // String. Among overloads with the same count, the last one listed wins.
                if (m.getName().equals(partes[1]) && m.getParameterCount() == argumentos.length) passo = m;
            }
            if (passo == null) throw new NoSuchMethodException(partes[1] + "/" + argumentos.length);
            passo.setAccessible(true);
            resposta = "ok " + passo.invoke(null, argumentos);
        } catch (InvocationTargetException falha) {
            falha.getCause().printStackTrace();
            resposta = "fail " + falha.getCause();
        } catch (Throwable falha) {
            falha.printStackTrace();
            resposta = "fail " + falha;
        }
        // Newlines are escaped so the answer stays on one line, because Processo reads answers
        // line by line.
        System.out.println("@" + id + " " + resposta.replace("\n", "\\n"));
    }
}
