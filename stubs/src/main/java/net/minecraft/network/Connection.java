// Stand-in for Minecraft's Connection: one end of the link between a client and a server. Frames travel
// as bytes, through memory for the integrated server or over a loopback TCP socket for a dedicated one;
// what arrives waits in a queue until the owner's main thread handles it in tick().
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.BufferedOutputStream;
import java.io.BufferedInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger("Connection");
    private static final int MAX_FRAME = 64 * 1024 * 1024;

    /** The kinds of frame the client and the server exchange; the first byte of every frame. */
    public static final class Frame {
        /** client → server: name, UUID, whether the client runs the voice chat. */
        public static final int LOGIN = 1;
        /** server → client: UUID, name. */
        public static final int LOGIN_OK = 2;
        /** both ways: a custom payload, as PayloadTable encodes it. */
        public static final int PAYLOAD = 3;
        /** client → server: a command line without the slash. */
        public static final int COMMAND = 4;
        /** client → server: a chat line. */
        public static final int CHAT = 5;
        /** server → client: a message for the chat (or the action bar when the flag is set). */
        public static final int SYSTEM_CHAT = 6;
        /** server → client: the players online (UUID, name and position each). */
        public static final int PLAYER_INFO = 7;
        /** server → client: the player's inventory slots that changed. */
        public static final int INVENTORY = 8;
        /** client → server: use the item in a hand. */
        public static final int USE_ITEM = 9;
        /** client → server: the selected hotbar slot. */
        public static final int SELECT_SLOT = 10;
        /** server → client: game time, day time, rain and thunder levels. */
        public static final int LEVEL_STATE = 11;
        /** both ways: a voice chat packet (server → client: channel UUID and audio; client → server: microphone audio). */
        public static final int VOICE = 12;
        /** server → client: the reason the server closes the connection. */
        public static final int DISCONNECT = 13;
        /** client → server: ask for the player's statistics. */
        public static final int REQUEST_STATS = 14;
        /** server → client: the player's statistics (name and value each). */
        public static final int STATS = 15;
        /** server → client: game mode id, permission level and position, when they change. */
        public static final int PLAYER_STATE = 16;
        /** client → server: an inventory slot and the stack a player in creative puts there (its saved NBT). */
        public static final int CREATIVE_SLOT = 17;

        private Frame() {}
    }

    /** Handles the frames arriving on a connection, on its owner's main thread. */
    public interface FrameListener {
        void handleFrame(FriendlyByteBuf frame);

        void onDisconnect(String reason);
    }

    private final Queue<byte[]> inbox = new ConcurrentLinkedQueue<>();
    private final Socket socket;
    private final DataOutputStream out;
    private volatile Connection peer;
    private volatile boolean open = true;
    private volatile String disconnectReason;
    private boolean disconnectReported;
    private FrameListener listener;

    private Connection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket == null ? null : new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Two connected ends in memory: the client's and the integrated server's. */
    public static Connection[] connectInMemory() {
        try {
            Connection client = new Connection(null);
            Connection server = new Connection(null);
            client.peer = server;
            server.peer = client;
            return new Connection[] {client, server};
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A client's connection to a server over TCP. */
    public static Connection connectToServer(InetSocketAddress address) throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(address, 10_000);
        return fromSocket(socket);
    }

    /** The server's end of an accepted TCP connection. */
    public static Connection fromSocket(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        Connection connection = new Connection(socket);
        Thread reader = new Thread(connection::readLoop, "Netty Client IO #" + socket.getPort());
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    private void readLoop() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (open) {
                // This stub prefixes each frame with a 4-byte length capped at 64 MiB. The game's
                // Connection frames packets with a VarInt length of at most three bytes.
                int length = in.readInt();
                if (length < 0 || length > MAX_FRAME) throw new IOException("Bad frame length " + length);
                byte[] frame = new byte[length];
                in.readFully(frame);
                inbox.add(frame);
            }
        } catch (EOFException closed) {
            closeWith("Disconnected");
        } catch (IOException failure) {
            closeWith(open ? "Connection lost: " + failure.getMessage() : "Disconnected");
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public FrameListener getListener() {
        return listener;
    }

    /** A new frame buffer starting with its kind. */
    public static FriendlyByteBuf frame(int kind) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(kind);
        return buffer;
    }

    public void send(FriendlyByteBuf frame) {
        byte[] bytes = new byte[frame.readableBytes()];
        frame.getBytes(frame.readerIndex(), bytes);
        send(bytes);
    }

    public void send(byte[] frame) {
        if (!open) return;
        Connection other = peer;
        if (other != null) {
            other.inbox.add(frame);
            return;
        }
        synchronized (out) {
            try {
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException failure) {
                closeWith("Connection lost: " + failure.getMessage());
            }
        }
    }

    /** Handles every frame that has arrived, then reports a closed connection once. Call on the owner's main thread. */
    public void tick() {
        // Every frame is handled on the thread calling tick(). The game's Connection passes
        // packets to its listener on the network thread, and the handlers move the work to the
        // main thread.
        byte[] bytes;
        while ((bytes = inbox.poll()) != null) {
            if (listener == null) continue;
            try {
                listener.handleFrame(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
            } catch (Throwable failure) {
                LOGGER.error("Error handling a frame", failure);
            }
        }
        if (!open && !disconnectReported && listener != null) {
            disconnectReported = true;
            listener.onDisconnect(disconnectReason);
        }
    }

    /**
     * Takes plain text; the game's Connection.disconnect takes a chat Component.
     */
    public void disconnect(String reason) {
        closeWith(reason);
        Connection other = peer;
        if (other != null) other.closeWith(reason);
    }

    private void closeWith(String reason) {
        if (!open) return;
        disconnectReason = reason;
        open = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    public boolean isConnected() {
        return open;
    }

    public boolean isMemoryConnection() {
        return socket == null;
    }
}
