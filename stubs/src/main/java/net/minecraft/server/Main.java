// Stand-in for Minecraft's dedicated server main: --port P --world DIR [--gameDir DIR] [--op NAME]...
// Loads the mods for the chosen loader (-Dhost.loader), starts the world and runs it at 20 ticks a
// second; clients join over loopback TCP. --op makes a player (by name, offline UUID) an operator.
// Each standard-input line runs as a console command ("stop" ends it).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.UUIDUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (HostLoader.relaunchWithOneLoader("net.minecraft.server.Main", args)) return;
        int port = 25565;
        Path world = Paths.get("world");
        Path gameDirectory = Paths.get(".");
        List<String> ops = new ArrayList<>();
        // Unlike the real dedicated server, this stub reads neither server.properties nor
        // eula.txt, and --op is not a real server option.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--world" -> world = Paths.get(args[++i]);
                case "--gameDir" -> gameDirectory = Paths.get(args[++i]);
                case "--op" -> ops.add(args[++i]);
                case "--nogui" -> { }
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                        + " (use --port P --world DIR [--gameDir DIR] [--op NAME]...)");
            }
        }
        HostLoader.get().loadMods(false, gameDirectory);
        de.maxhenkel.voicechat.Voicechat.loadPlugins();
        HostServer host = HostServer.start(new MinecraftServer(world, true));
        for (String name : ops) {
            host.getServer().getPlayerList().op(new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name));
        }
        // The real server binds the address given by server-ip, which means all interfaces when it
        // is unset; this stub only ever listens on loopback.
        host.listen(InetAddress.getLoopbackAddress(), port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "Server Shutdown Thread"));

        Queue<String> console = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> readConsole(console), "Server console handler");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done! Dedicated server on port {} ({} loader). Type \"stop\" to stop.", port, HostLoader.get().name());

        long next = System.nanoTime();
        while (host.isRunning()) {
            String line;
            while ((line = console.poll()) != null) {
                String command = line.startsWith("/") ? line.substring(1) : line;
                if (!command.isBlank()) {
                    MinecraftServer server = host.getServer();
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
                }
            }
            host.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        host.stop();
        LOGGER.info("Server stopped");
        System.exit(0);
    }

    private static void readConsole(Queue<String> console) {
        try (var in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) console.add(line.strip());
        } catch (java.io.IOException ignored) {
            // no console
        }
    }
}
