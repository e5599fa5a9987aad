// Stand-in for the Simple Voice Chat API (its host, the mod): the stand-in's host, with the entry points the start calls.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host of the Simple Voice Chat stand-in: it loads the plug-ins, runs the voice chat server beside
 * the game server and the voice chat client beside the game client. It does nothing at all when
 * {@link #isLoaded()} is false ({@code -Dhost.voicechat=false}). No microphone exists: audio comes only
 * from what the project sends through a static channel.
 *
 * <p>What the start calls, in this order:
 * <ul>
 *   <li>{@link #isLoaded()}: whether mod {@code voicechat} counts as loaded ({@code ModList.isLoaded}).</li>
 *   <li>{@link #loadPlugins()}: finds the {@code @ForgeVoicechatPlugin} classes in the class path's
 *       directories and jars (or {@link #loadPlugins(Collection)} with the classes the start found),
 *       constructs each, calls {@code initialize} then {@code registerEvents}. Every plug-in gets the same
 *       registration. Only the first call loads.</li>
 *   <li>Server side: {@link #serverStarted(MinecraftServer)} and {@link #serverStopped()} with the game
 *       server; {@link #playerConnected(UUID)} when a player whose client has the voice chat joins,
 *       {@link #playerDisconnected(UUID)} when the player leaves. Only connected players hear a channel.</li>
 *   <li>Client side: {@link #clientConnected(UUID)} once the game client is in a world as that player,
 *       {@link #clientDisconnected(UUID)} when it leaves it (each fires {@code ClientVoicechatConnectionEvent}).</li>
 * </ul>
 *
 * <p>Delivery: a packet a static channel sends to player X goes to {@link Delivery#deliver}; the
 * process running X's client hands it to {@link #receive(UUID, UUID, byte[])}, which decodes it and
 * fires {@code ClientReceiveSoundEvent.StaticSound}. The default hook calls {@code receive} directly
 * (server and client in one process). A dedicated server sets its own hook with
 * {@link #setDelivery(Delivery)} to send {@code (player, channelId, opusData)} over X's connection, and
 * X's process calls {@code receive} with them. A client's microphone packet that reaches the server goes
 * to {@link #microphonePacket(UUID, byte[])}.
 */
public final class Voicechat {

    /** Carries one Opus packet of a static channel to the client of {@code player}. */
    @FunctionalInterface
    public interface Delivery {
        void deliver(UUID player, UUID channelId, byte[] opusData);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("voicechat");
    /** How a class file names the annotation in its constant pool (built here, so this class's own file holds no copy of it). */
    private static final byte[] PLUGIN_MARK = ForgeVoicechatPlugin.class.descriptorString().getBytes(StandardCharsets.UTF_8);

    private static final HostEvents EVENTS = new HostEvents();
    private static final HostApi API = new HostApi();
    private static final HostClientApi CLIENT = new HostClientApi();
    /** Server side: the players whose client has joined the voice chat. */
    private static final Set<UUID> VOICE_PLAYERS = ConcurrentHashMap.newKeySet();

    private static boolean pluginsLoaded;
    private static volatile HostServerApi serverApi;
    private static volatile Delivery delivery = Voicechat::receive;

    private Voicechat() {
    }

    public static boolean isLoaded() {
        return !"false".equalsIgnoreCase(System.getProperty("host.voicechat", "true"));
    }

    // ---- plug-ins ----

    public static synchronized void loadPlugins() {
        if (!isLoaded() || pluginsLoaded) return;
        loadPlugins(findPluginClasses());
    }

    public static synchronized void loadPlugins(Collection<Class<?>> pluginClasses) {
        if (!isLoaded() || pluginsLoaded) return;
        pluginsLoaded = true;
        for (Class<?> pluginClass : pluginClasses) {
            if (!pluginClass.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(pluginClass)) {
                LOGGER.warn("[voicechat] {} is not a voice chat plug-in, skipped", pluginClass.getName());
                continue;
            }
            try {
                VoicechatPlugin plugin = (VoicechatPlugin) pluginClass.getDeclaredConstructor().newInstance();
                plugin.initialize(API);
                plugin.registerEvents(EVENTS);
                LOGGER.info("[voicechat] loaded plug-in {} ({})", plugin.getPluginId(), pluginClass.getName());
            } catch (Throwable failure) {
                LOGGER.error("[voicechat] plug-in {} failed to load", pluginClass.getName(), failure);
            }
        }
        // A server that started before the plug-ins loaded is announced to them now.
        HostServerApi running = serverApi;
        if (running != null) EVENTS.fire(new VoicechatServerStartedEvent(running));
    }

    /** The annotated classes of the class path (directories and jars, following a jar manifest's Class-Path), by name. */
    private static List<Class<?>> findPluginClasses() {
        Set<String> names = new TreeSet<>();
        Set<Path> seen = new HashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) scan(Path.of(entry).toAbsolutePath().normalize(), names, seen);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Voicechat.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            try {
                classes.add(Class.forName(name, false, loader));
            } catch (Throwable failure) {
                LOGGER.warn("[voicechat] plug-in class {} could not be loaded: {}", name, failure.toString());
            }
        }
        return classes;
    }

    private static void scan(Path root, Set<String> names, Set<Path> seen) {
        if (!seen.add(root) || !Files.exists(root)) return;
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                        if (marked(Files.readAllBytes(file))) names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (marked(in.readAllBytes())) names.add(className(entry.getName()));
                        }
                    }
                    Manifest manifest = jar.getManifest();
                    String classPath = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                    if (classPath == null) return;
                    URI base = root.getParent().toUri();
                    for (String more : classPath.trim().split("\\s+")) {
                        if (!more.isEmpty()) scan(Path.of(base.resolve(more)).normalize(), names, seen);
                    }
                }
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.debug("[voicechat] {} not scanned: {}", root, failure.toString());
        }
    }

    private static String className(String classFile) {
        return classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
    }

    private static boolean marked(byte[] classFile) {
        outer:
        for (int i = 0; i <= classFile.length - PLUGIN_MARK.length; i++) {
            for (int j = 0; j < PLUGIN_MARK.length; j++) {
                if (classFile[i + j] != PLUGIN_MARK[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    // ---- server side ----

    public static synchronized void serverStarted(MinecraftServer server) {
        if (!isLoaded()) return;
        if (serverApi != null) serverStopped();
        HostServerApi started = new HostServerApi(server);
        serverApi = started;
        LOGGER.info("[voicechat] voice chat server started");
        EVENTS.fire(new VoicechatServerStartedEvent(started));
    }

    public static synchronized void serverStopped() {
        HostServerApi stopped = serverApi;
        if (stopped == null) return;
        serverApi = null;
        stopped.stop();
        VOICE_PLAYERS.clear();
        LOGGER.info("[voicechat] voice chat server stopped");
        EVENTS.fire(new VoicechatServerStoppedEvent(stopped));
    }

    public static void playerConnected(UUID player) {
        if (isLoaded() && player != null) VOICE_PLAYERS.add(player);
    }

    public static void playerDisconnected(UUID player) {
        if (player != null) VOICE_PLAYERS.remove(player);
    }

    static boolean hasVoice(UUID player) {
        return VOICE_PLAYERS.contains(player);
    }

    /** Sets where static-channel packets go; {@code null} puts back the in-process call of {@link #receive}. */
    public static void setDelivery(Delivery hook) {
        delivery = hook == null ? Voicechat::receive : hook;
    }

    static void deliver(UUID player, UUID channelId, byte[] opusData) {
        delivery.deliver(player, channelId, opusData);
    }

    /**
     * A player's client sent a microphone packet. Fires {@code MicrophonePacketEvent}; a packet no
     * plug-in cancels would be proximity chat, which the stand-in does not have, so it ends there.
     */
    public static void microphonePacket(UUID sender, byte[] opusData) {
        HostServerApi running = serverApi;
        if (running == null || sender == null || opusData == null || !hasVoice(sender)) return;
        VoicechatConnection connection = running.getConnectionOf(sender);
        if (connection == null) return;
        EVENTS.fire(new MicrophonePacketEvent(running, connection, () -> opusData));
    }

    // ---- client side ----

    public static void clientConnected(UUID player) {
        if (!isLoaded() || player == null || !CLIENT.players.add(player)) return;
        LOGGER.info("[voicechat] client of {} connected", player);
        EVENTS.fire(new ClientVoicechatConnectionEvent(CLIENT, true));
    }

    public static void clientDisconnected(UUID player) {
        if (player == null || !CLIENT.players.remove(player)) return;
        LOGGER.info("[voicechat] client of {} disconnected", player);
        EVENTS.fire(new ClientVoicechatConnectionEvent(CLIENT, false));
    }

    /** Client side: a static-channel packet for {@code player} arrived; dropped unless that player's client is connected here. */
    public static void receive(UUID player, UUID channelId, byte[] opusData) {
        if (player == null || opusData == null || !CLIENT.players.contains(player)) return;
        short[] rawAudio = CLIENT.createDecoder().decode(opusData);
        EVENTS.fire(new ClientReceiveSoundEvent.StaticSound(CLIENT, channelId, rawAudio));
    }
}
