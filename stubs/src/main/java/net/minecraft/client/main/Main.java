// Stand-in for Minecraft's client main. It plays the loader's part too: loads the mods for the chosen
// loader (-Dhost.loader=neoforge|forge), opens the title screen and, unless a test bot drives the
// client, joins --server host:port or opens saves/world under --gameDir (an integrated server, the
// player op and in creative). It runs the game at 20 ticks a second: client tick, server tick, frame.
// With a display a window shows the frames (--nogui: headless); each standard-input line is chat, a
// "/" line the player's command. Tests drive the same start in-process: startHeadless, runCommand,
// tick, stop.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostLoader;
import net.minecraft.server.HostServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final long TICK_NANOS = 50_000_000L;
    private static final String WORLD = "world";

    private static Minecraft minecraft;
    private static Path gameDirectory;
    private static String username = "Dev";
    private static HostServer integratedServer;
    private static HostDisplay display;
    private static final Queue<String> typed = new ConcurrentLinkedQueue<>();

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (HostLoader.relaunchWithOneLoader("net.minecraft.client.main.Main", args)) return;
        Path gameDir = Paths.get("run");
        String server = null;
        boolean nogui = false;
        int width = 1280;
        int height = 720;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Paths.get(args[++i]);
                case "--username" -> username = args[++i];
                case "--server" -> server = args[++i];
                case "--nogui" -> nogui = true;
                case "--width" -> width = Integer.parseInt(args[++i]);
                case "--height" -> height = Integer.parseInt(args[++i]);
                // Any unknown option throws here, where Minecraft's own Main lets unrecognised
                // options through; an option given without its value throws as well.
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                        + " (use [--gameDir DIR] [--username NAME] [--server HOST:PORT] [--nogui] [--width W --height H])");
            }
        }
        boolean headless = nogui || GraphicsEnvironment.isHeadless();
        start(gameDir, width, height);
        if (!headless) display = new HostDisplay("Minecraft* 1.21.1", width, height, new WindowInput());

        Thread reader = new Thread(Main::readStandardInput, "Standard input");
        reader.setDaemon(true);
        reader.start();

        if (!botDrives()) {
            if (server != null) {
                ConnectScreen.startConnecting(new TitleScreen(), minecraft, ServerAddress.parseString(server),
                        new ServerData(server, server, ServerData.Type.OTHER), false, null);
            } else {
                openWorld(WORLD);
            }
        }

        // A frame is drawn once per tick, so at most 20 a second, where Minecraft draws frames
        // between ticks; a late tick resets the schedule instead of running extra ticks to catch
        // up as Minecraft does.
        long next = System.nanoTime();
        boolean joined = false;
        while (minecraft.isRunning()) {
            runTick();
            // Headless, the title screen is a dead end: once the player has left the world ("/stop"), the game ends.
            joined |= minecraft.player != null;
            if (headless && joined && minecraft.player == null && !botDrives()) minecraft.stop();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        shutdown();
        System.exit(0);
    }

    /** Whether a test bot (-Dcelular.autotest/.demo/.tour/.autotest.mp) drives the client from the title screen. */
    private static boolean botDrives() {
        return Boolean.getBoolean("celular.autotest") || Boolean.getBoolean("celular.demo")
                || Boolean.getBoolean("celular.tour") || System.getProperty("celular.autotest.mp") != null;
    }

    /** Makes the client, loads the mods on it and opens the title screen. */
    private static void start(Path gameDir, int width, int height) throws IOException {
        gameDirectory = gameDir.toAbsolutePath().normalize();
        Files.createDirectories(gameDirectory);
        minecraft = new Minecraft(gameDirectory.toFile(), width, height, new GameProfile(UUIDUtil.createOfflinePlayerUUID(username), username));
        WorldOpenFlows.setOpener((client, levelName, settings, options, dimensions, lastScreen) ->
                createWorld(levelName, settings, options, dimensions.apply(BuiltInRegistries.asRegistryAccess()).flat()));
        ConnectScreen.setConnector((client, address, data, screen) -> {
            try {
                joinServer(address.getHost(), address.getPort());
            } catch (RuntimeException failure) {
                LOGGER.warn("{}", failure.getMessage());
                client.setScreen(new DisconnectedScreen(screen.getParent(), Component.translatable("connect.failed"),
                        Component.literal(String.valueOf(failure.getMessage()))));
            }
        });
        HostLoader.get().loadMods(true, gameDirectory);
        for (KeyMapping key : HostLoader.get().modKeyMappings()) minecraft.options.addKeyMapping(key);
        de.maxhenkel.voicechat.Voicechat.loadPlugins();
        minecraft.setScreen(new TitleScreen());
        LOGGER.info("Client started in {} ({} loader) as {}", gameDirectory, HostLoader.get().name(), username);
    }

    // ---- worlds and servers ----

    /**
     * Opens saves/{levelId} under the game directory on an integrated server and joins it, the player
     * op (cheats on). A missing world is made in creative, cheats on.
     */
    public static void openWorld(String levelId) {
        Path worldDirectory = gameDirectory.resolve("saves").resolve(levelId);
        if (!Files.exists(worldDirectory.resolve("level.dat"))) {
            createWorld(levelId, new LevelSettings(levelId, GameType.CREATIVE, false, Difficulty.NORMAL, true,
                    new GameRules(), WorldDataConfiguration.DEFAULT), new WorldOptions(new Random().nextLong(), true, false), false);
        } else {
            startIntegratedServer(worldDirectory);
        }
    }

    /** Makes a fresh world saves/{levelId} with these settings (the world-creation flow) and joins it. */
    public static void createWorld(String levelId, LevelSettings settings, WorldOptions options, boolean flat) {
        Path worldDirectory = gameDirectory.resolve("saves").resolve(levelId);
        try {
            MinecraftServer.saveNewLevelData(worldDirectory, settings, options, new WorldDimensions(flat));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create world " + worldDirectory, failure);
        }
        startIntegratedServer(worldDirectory);
    }

    private static void startIntegratedServer(Path worldDirectory) {
        leaveCurrent();
        IntegratedServer server = new IntegratedServer(worldDirectory);
        server.setSingleplayerProfile(minecraft.getGameProfile());
        integratedServer = HostServer.start(server);
        minecraft.setSingleplayerServer(server);
        Connection[] ends = Connection.connectInMemory();
        integratedServer.acceptLocal(ends[1]);
        ClientPacketListener listener = new ClientPacketListener(minecraft, ends[0], minecraft.getGameProfile());
        minecraft.setPendingConnection(listener);
        listener.login();
    }

    /** Joins a dedicated server over TCP, as --username. Called by the start and by ConnectScreen. */
    public static void joinServer(String host, int port) {
        leaveCurrent();
        try {
            Connection connection = Connection.connectToServer(new InetSocketAddress(host, port));
            ClientPacketListener listener = new ClientPacketListener(minecraft, connection, minecraft.getGameProfile());
            minecraft.setPendingConnection(listener);
            listener.login();
            LOGGER.info("Connecting to {}:{}", host, port);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot connect to " + host + ":" + port + ": " + failure.getMessage(), failure);
        }
    }

    /** Leaves the world or server the client is in; an integrated server stops and saves. */
    public static void leaveCurrent() {
        ClientPacketListener listener = minecraft.getPendingConnection();
        minecraft.setPendingConnection(null);
        if (listener != null) listener.disconnect();
        if (integratedServer != null) {
            integratedServer.stop();
            integratedServer = null;
        }
    }

    public static HostServer integratedServer() {
        return integratedServer;
    }

    // ---- the game loop ----

    /** One game tick: input, the client tick, the integrated server's tick, then a frame. */
    public static void runTick() {
        if (display != null) display.processEvents();
        ClientPacketListener listener = minecraft.getPendingConnection();
        String line;
        // While the player is still logging in, typed lines wait for the world.
        while ((listener == null || minecraft.getConnection() != null) && (line = typed.poll()) != null) {
            if (line.isBlank()) continue;
            if (minecraft.getConnection() == null) {
                LOGGER.warn("Not in a world: \"{}\" not sent", line);
                continue;
            }
            if (line.startsWith("/")) minecraft.getConnection().sendCommand(line.substring(1));
            else minecraft.getConnection().sendChat(line);
            break; // one line a tick: piped lines each get their answer before the next one (or "/stop") goes
        }
        if (listener != null) listener.getConnection().tick();
        minecraft.tick();
        if (listener != null) listener.tick();
        HostLoader.get().clientTickPost();
        // The integrated server is ticked from this loop, right after the client; in Minecraft the
        // integrated server ticks on its own thread.
        if (integratedServer != null) {
            integratedServer.tick();
            if (!integratedServer.isRunning()) {
                // "/stop" on the integrated server: it closes, and the client goes back to the title screen.
                leaveCurrent();
            }
        }
        renderFrame();
    }

    /** Draws a frame (the world and its AFTER_LEVEL stage, the HUD with its layers, the open screen) and shows it. */
    private static void renderFrame() {
        minecraft.renderFrame();
        if (display != null) display.show(minecraft.getMainRenderTarget().image(), minecraft.getWindow().getTitle());
    }

    private static void shutdown() {
        leaveCurrent();
        if (display != null) display.close();
        LOGGER.info("Stopping!");
    }

    private static void readStandardInput() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) typed.add(line.strip());
        } catch (IOException ignored) {
            // no standard input
        }
    }

    // ---- for tests: the same start, in-process and headless ----

    /**
     * Starts the client headless under the loader of -Dhost.loader (NeoForge unless set), opens
     * {@code gameDir}/saves/world (made in creative, cheats on, when missing) and returns once the
     * player is in it. The client and its mods load once per JVM, in the first call's game directory
     * (config included); a later call, after {@link #stop()}, opens the world of its own game directory.
     * When a test bot drives the client (as in {@link #main}) it returns at the title screen instead.
     */
    public static Minecraft startHeadless(Path gameDir) {
        try {
            if (minecraft == null) start(gameDir, 1280, 720);
            gameDirectory = gameDir.toAbsolutePath().normalize();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        if (botDrives()) return minecraft;
        openWorld(WORLD);
        for (int i = 0; i < 200 && minecraft.player == null; i++) runTick();
        if (minecraft.player == null) throw new IllegalStateException("The player did not get into the world");
        return minecraft;
    }

    /** Sends a line as the player types it ("/..." a command, anything else chat) and runs two ticks: the server has handled it and the client has what it answered. */
    public static void runCommand(String line) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null) throw new IllegalStateException("Not in a world");
        if (line.startsWith("/")) connection.sendCommand(line.substring(1));
        else connection.sendChat(line);
        tick(2);
    }

    /** Runs {@code ticks} game ticks at once. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) runTick();
    }

    /** Leaves the world: the integrated server stops and saves; the client goes back to the title screen. */
    public static void stop() {
        if (minecraft == null) return;
        leaveCurrent();
        runTick();
    }

    public static Minecraft minecraft() {
        return minecraft;
    }

    // ---- window input, on the main thread ----

    /** Hands the window's input to the game's mouse and keyboard handlers (screen first, else the key bindings). */
    private static final class WindowInput implements HostDisplay.Input {
        @Override
        public void mouseButton(double x, double y, int button, boolean pressed) {
            long window = minecraft.getWindow().getWindow();
            minecraft.mouseHandler.onMove(window, x, y);
            // The mods argument is always 0 here, where GLFW's mouse button callback passes the
            // modifier keys being held.
            minecraft.mouseHandler.onPress(window, button, pressed ? 1 : 0, 0);
        }

        @Override
        public void mouseMoved(double x, double y, boolean dragging, int button) {
            minecraft.mouseHandler.onMove(minecraft.getWindow().getWindow(), x, y);
        }

        @Override
        public void mouseScrolled(double x, double y, double amount) {
            // Only vertical scrolling arrives: the horizontal offset is always 0, where GLFW
            // reports both axes.
            minecraft.mouseHandler.onScroll(minecraft.getWindow().getWindow(), 0.0, amount);
        }

        @Override
        public void key(int glfwKey, int scanCode, int modifiers, boolean pressed) {
            minecraft.keyboardHandler.keyPress(minecraft.getWindow().getWindow(), glfwKey, scanCode, pressed ? 1 : 0, modifiers);
        }

        @Override
        public void character(char character, int modifiers) {
            minecraft.keyboardHandler.charTyped(minecraft.getWindow().getWindow(), character, modifiers);
        }

        @Override
        public void resized(int width, int height) {
            minecraft.getWindow().resize(width, height);
            minecraft.resizeDisplay();
        }

        @Override
        public void closed() {
            minecraft.stop();
        }
    }
}
