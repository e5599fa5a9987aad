// Stand-in host piece (Minecraft has no such class): runs a game server the way the loader sees it —
// starts it with the mods' commands and the voice chat, ticks it (connections, world, ServerTickEvent,
// what the clients mirror) and stops it (ServerStoppingEvent, players out, save). The integrated server
// and the dedicated one both run through it.
package net.minecraft.server;

import java.io.IOException;
import java.net.InetAddress;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerConnectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("HostServer");

    private final MinecraftServer server;
    private final ServerConnectionListener connections;
    private volatile boolean stopped;

    private HostServer(MinecraftServer server) {
        this.server = server;
        this.connections = new ServerConnectionListener(server);
    }

    /**
     * Starts the server: its world is created or loaded, the mods' commands join the vanilla ones, and
     * the voice chat server starts beside it.
     */
    public static HostServer start(MinecraftServer server) {
        HostLoader.get().registerCommands(server.getCommands().getDispatcher());
        server.loadLevel();
        HostServer host = new HostServer(server);
        de.maxhenkel.voicechat.Voicechat.setDelivery((player, channelId, opusData) -> host.deliverVoice(player, channelId, opusData));
        de.maxhenkel.voicechat.Voicechat.serverStarted(server);
        LOGGER.info("Server started on world {}", server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT));
        return host;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void listen(InetAddress address, int port) throws IOException {
        connections.startTcpServerListener(address, port);
    }

    /** The integrated server's end of its own client's memory connection. */
    public void acceptLocal(Connection serverEnd) {
        connections.addLogin(serverEnd);
    }

    /** One server tick: what the clients sent, the world, the mods' tick, then what the clients mirror. */
    public void tick() {
        if (stopped) return;
        connections.tick();
        server.tickServer(() -> false);
        HostLoader.get().serverTickPost(server);
        connections.syncClients();
    }

    public boolean isRunning() {
        return !stopped && server.isRunning();
    }

    /** Stops the server: ServerStoppingEvent, every player out, the world saved, the voice chat server stopped. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        LOGGER.info("Stopping server");
        HostLoader.get().serverStopping(server);
        connections.stop();
        server.stopServer();
        de.maxhenkel.voicechat.Voicechat.serverStopped();
        de.maxhenkel.voicechat.Voicechat.setDelivery(null);
    }

    private void deliverVoice(java.util.UUID player, java.util.UUID channelId, byte[] opusData) {
        for (var listener : connections.getPlayerListeners()) {
            if (listener.getPlayer().getUUID().equals(player) && !listener.isRemoved()) {
                listener.sendVoice(channelId, opusData);
            }
        }
    }
}
