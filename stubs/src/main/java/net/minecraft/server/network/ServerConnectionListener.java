// Stand-in for Minecraft's ServerConnectionListener: a server's connections (a memory one for the
// integrated server's own client, TCP ones on a dedicated server's port) and the login of each.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerConnectionListener");

    private final MinecraftServer server;
    private final List<Connection> logins = new CopyOnWriteArrayList<>();
    private final List<ServerGamePacketListenerImpl> players = new CopyOnWriteArrayList<>();
    private volatile ServerSocket serverSocket;

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    /** Listens on a TCP port; each accepted client logs in on the next tick. */
    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, address);
        serverSocket = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    addLogin(Connection.fromSocket(client));
                } catch (IOException closed) {
                    if (!socket.isClosed()) LOGGER.warn("Accepting a connection failed", closed);
                }
            }
        }, "Server Connection Listener");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Listening on {}:{}", address.getHostAddress(), socket.getLocalPort());
    }

    /** A connection that has yet to send its login. */
    public void addLogin(Connection connection) {
        connection.setListener(new Login(connection));
        logins.add(connection);
    }

    /** Handles what arrived on every connection; call at the start of each server tick, on its main thread. */
    public void tick() {
        for (Connection connection : logins) {
            connection.tick();
            if (!connection.isConnected() || !(connection.getListener() instanceof Login)) logins.remove(connection);
        }
        for (ServerGamePacketListenerImpl listener : players) {
            listener.connection.tick();
            if (listener.isRemoved()) players.remove(listener);
        }
    }

    /** Sends each client what it mirrors; call after each server tick. */
    public void syncClients() {
        for (ServerGamePacketListenerImpl listener : players) {
            if (!listener.isRemoved()) listener.tick();
        }
    }

    public List<ServerGamePacketListenerImpl> getPlayerListeners() {
        return players;
    }

    /** Closes the port and every connection. */
    public void stop() {
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        for (ServerGamePacketListenerImpl listener : players) {
            if (!listener.isRemoved()) listener.disconnect(Component.literal("Server closed"));
        }
        for (Connection connection : logins) connection.disconnect("Server closed");
        players.clear();
        logins.clear();
    }

    /** The login step: the client names itself; the server makes its player and places it in the world. */
    private final class Login implements Connection.FrameListener {
        private final Connection connection;

        Login(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void handleFrame(FriendlyByteBuf frame) {
            // The login is one frame of this program's own format: a kind byte, a name of up to 16
            // characters, a UUID and a voice chat flag. It is not Minecraft's handshake, login and
            // configuration packet sequence.
            int kind = frame.readByte();
            if (kind != Connection.Frame.LOGIN) {
                refuse("Expected a login");
                return;
            }
            String name = frame.readUtf(16);
            UUID id = frame.readUUID();
            boolean voiceChat = frame.readBoolean();
            // A second login with a name or UUID already online is refused in this stub; Minecraft
            // instead disconnects the player already online and lets the new login through.
            if (server.getPlayerList().getPlayer(id) != null || server.getPlayerList().getPlayerByName(name) != null) {
                refuse("A player named " + name + " is already on this server");
                return;
            }
            ServerPlayer player = server.getPlayerList().getPlayerForLogin(new GameProfile(id, name));
            ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, voiceChat);
            players.add(listener);

            FriendlyByteBuf ok = Connection.frame(Connection.Frame.LOGIN_OK);
            ok.writeUUID(id);
            ok.writeUtf(name);
            connection.send(ok);

            server.getPlayerList().placeNewPlayer(connection, player);
            listener.tick();
            LOGGER.info("{} joined the game{}", name, connection.isMemoryConnection() ? "" : " from a TCP connection");
            server.getPlayerList().broadcastSystemMessage(Component.literal(name + " joined the game"), false);
            if (voiceChat) de.maxhenkel.voicechat.Voicechat.playerConnected(id);
            HostLoader.get().playerLoggedIn(player);
        }

        private void refuse(String reason) {
            FriendlyByteBuf frame = Connection.frame(Connection.Frame.DISCONNECT);
            frame.writeUtf(reason);
            connection.send(frame);
            connection.disconnect(reason);
        }

        @Override
        public void onDisconnect(String reason) {
            logins.remove(connection);
        }
    }
}
