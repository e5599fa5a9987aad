// Stand-in for Minecraft's ClientPacketListener: the client's side of its connection to a server. It
// sends the player's commands, chat, payloads and item use, and on the client's main thread handles
// what the server sends: the login, payloads, messages, the players online, and the state it mirrors.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBufOutputStream;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PayloadTable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.HostLoader;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientPacketListener implements Connection.FrameListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPacketListener");

    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    /**
     * Always the empty registry access, whereas Minecraft's listener holds the registries the
     * server sends; every payload and item stack here is encoded and decoded with it.
     */
    private final RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private ClientLevel level;
    private boolean loggedIn;
    private boolean leaving;
    private boolean left;
    private String serverReason;
    private int sentCarriedItem;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        connection.setListener(this);
    }

    /** Sends the login: the player's name and UUID, and whether this client runs the voice chat. */
    public void login() {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.LOGIN);
        frame.writeUtf(localGameProfile.getName(), 16);
        frame.writeUUID(localGameProfile.getId());
        frame.writeBoolean(de.maxhenkel.voicechat.Voicechat.isLoaded());
        connection.send(frame);
    }

    public Connection getConnection() {
        return connection;
    }

    // ---- to the server ----

    /** After each client tick: tells the server when the player selected another hotbar slot. */
    public void tick() {
        // Minecraft sends the selected hotbar slot from MultiPlayerGameMode before an action; here
        // each tick compares it with the last slot sent, or received in an inventory frame.
        LocalPlayer player = minecraft.player;
        if (!loggedIn || left || player == null) return;
        int selected = player.getInventory().selected;
        if (selected != sentCarriedItem) {
            sentCarriedItem = selected;
            send(new ServerboundSetCarriedItemPacket(selected));
        }
    }

    /** Runs a command line (without its slash) on the server as this player. */
    public void sendCommand(String command) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.COMMAND);
        frame.writeUtf(command);
        connection.send(frame);
    }

    public void sendChat(String message) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.CHAT);
        frame.writeUtf(message);
        connection.send(frame);
    }

    public void send(CustomPacketPayload payload) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.PAYLOAD);
        frame.writeByteArray(PayloadTable.encode(payload, PacketFlow.SERVERBOUND, registryAccess));
        connection.send(frame);
    }

    /** The few game packets the client sends, as frames. */
    public void send(Packet<?> packet) {
        // Only these four packet kinds become frames, and of client commands only the stats
        // request; every other packet is logged and dropped, whereas Minecraft's listener sends
        // any packet it is given.
        if (packet instanceof ServerboundUseItemPacket use) {
            FriendlyByteBuf frame = Connection.frame(Connection.Frame.USE_ITEM);
            frame.writeVarInt(use.getHand().ordinal());
            connection.send(frame);
        } else if (packet instanceof ServerboundSetCarriedItemPacket carried) {
            FriendlyByteBuf frame = Connection.frame(Connection.Frame.SELECT_SLOT);
            frame.writeVarInt(carried.getSlot());
            connection.send(frame);
        } else if (packet instanceof ServerboundSetCreativeModeSlotPacket creative) {
            FriendlyByteBuf frame = Connection.frame(Connection.Frame.CREATIVE_SLOT);
            frame.writeVarInt(creative.slotNum());
            try {
                NbtIo.write((CompoundTag) creative.itemStack().save(registryAccess), new ByteBufOutputStream(frame));
            } catch (java.io.IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            connection.send(frame);
        } else if (packet instanceof ServerboundClientCommandPacket command) {
            if (command.getAction() == ServerboundClientCommandPacket.Action.REQUEST_STATS) {
                connection.send(Connection.frame(Connection.Frame.REQUEST_STATS));
            }
        } else {
            LOGGER.debug("Packet {} has no meaning in the stand-in, dropped", packet.getClass().getSimpleName());
        }
    }

    // ---- the players online ----

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    // ---- from the server ----

    @Override
    public void handleFrame(FriendlyByteBuf frame) {
        int kind = frame.readByte();
        switch (kind) {
            case Connection.Frame.LOGIN_OK -> handleLogin(frame.readUUID(), frame.readUtf());
            case Connection.Frame.PAYLOAD -> PayloadTable.receive(frame.readByteArray(), new Arrival(), registryAccess);
            case Connection.Frame.SYSTEM_CHAT -> {
                Component message = Component.literal(frame.readUtf(262144));
                if (frame.readBoolean()) {
                    minecraft.gui.setOverlayMessage(message, false);
                } else {
                    minecraft.gui.getChat().addMessage(message);
                }
            }
            case Connection.Frame.PLAYER_INFO -> {
                // Each frame carries the whole list and replaces it, unlike Minecraft's add,
                // update and remove entries; the other players' entities are also created and
                // moved here, which Minecraft does through separate entity packets.
                playerInfoMap.clear();
                int count = frame.readVarInt();
                for (int i = 0; i < count; i++) {
                    GameProfile profile = new GameProfile(frame.readUUID(), frame.readUtf());
                    playerInfoMap.put(profile.getId(), new PlayerInfo(profile, false));
                    double x = frame.readDouble(), y = frame.readDouble(), z = frame.readDouble();
                    if (level == null || profile.getId().equals(localGameProfile.getId())) continue;
                    Player other = level.getPlayerByUUID(profile.getId());
                    if (other == null) level.addPlayer((net.minecraft.client.player.RemotePlayer) (other = new net.minecraft.client.player.RemotePlayer(level, profile)));
                    other.setPos(x, y, z);
                }
                // The other players are in this client's level where the server has them; one who left is gone.
                if (level != null) level.players().stream().filter(p -> !playerInfoMap.containsKey(p.getUUID())).toList()
                        .forEach(p -> level.removePlayer(p.getUUID()));
            }
            case Connection.Frame.INVENTORY -> handleInventory(frame);
            case Connection.Frame.LEVEL_STATE -> {
                if (level == null) return;
                level.setGameTime(frame.readLong());
                level.setDayTime(frame.readLong());
                level.setRainLevel(frame.readFloat());
                level.setThunderLevel(frame.readFloat());
            }
            case Connection.Frame.PLAYER_STATE -> {
                LocalPlayer player = minecraft.player;
                if (player == null) return;
                minecraft.gameMode.setLocalMode(GameType.byId(frame.readVarInt()));
                player.setPermissionLevel(frame.readVarInt());
                player.setPos(frame.readDouble(), frame.readDouble(), frame.readDouble());
            }
            case Connection.Frame.VOICE -> {
                UUID channelId = frame.readUUID();
                byte[] opusData = frame.readByteArray();
                de.maxhenkel.voicechat.Voicechat.receive(localGameProfile.getId(), channelId, opusData);
            }
            case Connection.Frame.STATS -> {
                int count = frame.readVarInt();
                for (int i = 0; i < count; i++) {
                    Stat<?> stat = Stats.byName(frame.readUtf());
                    int value = frame.readVarInt();
                    if (stat != null && minecraft.player != null) minecraft.player.getStats().setValue(minecraft.player, stat, value);
                }
            }
            case Connection.Frame.DISCONNECT -> {
                serverReason = frame.readUtf();
                connection.disconnect(serverReason);
            }
            default -> LOGGER.warn("The server sent an unknown frame kind {}", kind);
        }
    }

    private void handleLogin(UUID id, String name) {
        level = new ClientLevel(this);
        LocalPlayer player = new LocalPlayer(minecraft, level, this, new GameProfile(id, name));
        minecraft.setLevel(level);
        minecraft.player = player;
        loggedIn = true;
        minecraft.setScreen(null);
        LOGGER.info("Logged in as {} ({})", name, connection.isMemoryConnection() ? "integrated server" : "TCP");
        HostLoader.get().clientLoggingIn(player);
        de.maxhenkel.voicechat.Voicechat.clientConnected(id);
    }

    private void handleInventory(FriendlyByteBuf frame) {
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        int selected = frame.readVarInt();
        if (selected >= 0) {
            player.getInventory().selected = selected;
            sentCarriedItem = selected;
        }
        int count = frame.readVarInt();
        for (int i = 0; i < count; i++) {
            int slot = frame.readVarInt();
            byte[] saved = frame.readByteArray();
            try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved))) {
                player.getInventory().setItem(slot, ItemStack.parseOptional(registryAccess, NbtIo.read(in)));
            } catch (java.io.IOException broken) {
                LOGGER.error("Slot {} arrived unreadable", slot, broken);
            }
        }
    }

    /** Leaves the server: the connection closes and the client goes back to the title screen. */
    public void disconnect() {
        leaving = true;
        connection.disconnect("Disconnected");
        onDisconnect("Disconnected");
    }

    @Override
    public void onDisconnect(String reason) {
        if (left) return;
        left = true;
        LocalPlayer player = minecraft.player;
        if (loggedIn && player != null) {
            HostLoader.get().clientLoggingOut(player);
            de.maxhenkel.voicechat.Voicechat.clientDisconnected(localGameProfile.getId());
        }
        String why = serverReason != null ? serverReason : reason;
        LOGGER.info("Disconnected: {}", why);
        minecraft.clearClientLevel();
        minecraft.setScreen(leaving ? new TitleScreen()
                : new DisconnectedScreen(new TitleScreen(), Component.literal(loggedIn ? "Connection lost" : "Failed to connect to the server"),
                        Component.literal(why)));
    }

    private final class Arrival implements PayloadTable.Arrival {
        @Override
        public PacketFlow flow() {
            return PacketFlow.CLIENTBOUND;
        }

        @Override
        public Player player() {
            return minecraft.player;
        }

        @Override
        public void execute(Runnable task) {
            // Frames are handled on the client's main thread already.
            task.run();
        }
    }
}
