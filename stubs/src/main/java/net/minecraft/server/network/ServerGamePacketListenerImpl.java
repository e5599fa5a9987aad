// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's side of one player's connection.
// It handles what the client sends (payloads, commands, chat, item use, voice) on the server's main
// thread, and sends the client its payloads, messages and the state it mirrors (inventory, world time).
package net.minecraft.server.network;

import io.netty.buffer.ByteBufInputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PayloadTable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.HostLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl implements Connection.FrameListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerGamePacketListenerImpl");

    public final Connection connection;
    public ServerPlayer player;
    private final MinecraftServer server;
    private byte[][] sentSlots = new byte[0][];
    private boolean sentSelected;
    private byte[] sentLevelState = new byte[0];
    private byte[] sentPlayerInfo = new byte[0];
    private byte[] sentPlayerState = new byte[0];
    private boolean removed;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, boolean voiceChat) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
        connection.setListener(this);
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    // ---- to the client ----

    public void send(CustomPacketPayload payload) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.PAYLOAD);
        frame.writeByteArray(PayloadTable.encode(payload, PacketFlow.CLIENTBOUND, server.registryAccess()));
        connection.send(frame);
    }

    /** A message for the client's chat, or for its action bar when {@code overlay}. */
    public void sendSystemMessage(Component message, boolean overlay) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.SYSTEM_CHAT);
        frame.writeUtf(message.getString(), 262144);
        frame.writeBoolean(overlay);
        connection.send(frame);
    }

    /** One voice chat packet of a static channel for this player's client. */
    public void sendVoice(UUID channelId, byte[] opusData) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.VOICE);
        frame.writeUUID(channelId);
        frame.writeByteArray(opusData);
        connection.send(frame);
    }

    public void disconnect(Component reason) {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.DISCONNECT);
        frame.writeUtf(reason.getString());
        connection.send(frame);
        connection.disconnect(reason.getString());
        onDisconnect(reason.getString());
    }

    /** After each server tick: sends what the client mirrors, where it changed. */
    public void tick() {
        if (removed) return;
        syncInventory();
        syncLevelState();
        syncPlayerInfo();
        syncPlayerState();
    }

    /** The slots that changed; the first time also the selected slot (after that the client chooses it and tells the server). */
    private void syncInventory() {
        Inventory inventory = player.getInventory();
        int size = inventory.getContainerSize();
        if (sentSlots.length != size) sentSlots = Arrays.copyOf(sentSlots, size);
        List<Integer> changed = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            byte[] encoded = encodeStack(inventory.getItem(slot));
            if (!Arrays.equals(encoded, sentSlots[slot])) {
                sentSlots[slot] = encoded;
                changed.add(slot);
                contents.add(encoded);
            }
        }
        if (changed.isEmpty() && sentSelected) return;
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.INVENTORY);
        frame.writeVarInt(sentSelected ? -1 : inventory.selected);
        sentSelected = true;
        frame.writeVarInt(changed.size());
        for (int i = 0; i < changed.size(); i++) {
            frame.writeVarInt(changed.get(i));
            frame.writeByteArray(contents.get(i));
        }
        connection.send(frame);
    }

    /** A slot's stack as its saved NBT, in the game's binary format (an empty slot: an empty tag). */
    private byte[] encodeStack(ItemStack stack) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
            NbtIo.write(stack.isEmpty() ? new CompoundTag() : (CompoundTag) stack.save(server.registryAccess()), out);
        } catch (java.io.IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    private void syncLevelState() {
        ServerLevel level = player.serverLevel();
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.LEVEL_STATE);
        frame.writeLong(level.getGameTime());
        frame.writeLong(level.getDayTime());
        frame.writeFloat(level.getRainLevel(1.0F));
        frame.writeFloat(level.getThunderLevel(1.0F));
        sendIfChanged(frame, Connection.Frame.LEVEL_STATE);
    }

    private void syncPlayerInfo() {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.PLAYER_INFO);
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        frame.writeVarInt(players.size());
        for (ServerPlayer online : players) {
            frame.writeUUID(online.getUUID());
            frame.writeUtf(online.getGameProfile().getName());
            frame.writeDouble(online.getX());
            frame.writeDouble(online.getY());
            frame.writeDouble(online.getZ());
        }
        sendIfChanged(frame, Connection.Frame.PLAYER_INFO);
    }

    private void syncPlayerState() {
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.PLAYER_STATE);
        frame.writeVarInt(player.gameMode.getGameModeForPlayer().getId());
        frame.writeVarInt(server.getProfilePermissions(player.getGameProfile()));
        frame.writeDouble(player.getX());
        frame.writeDouble(player.getY());
        frame.writeDouble(player.getZ());
        sendIfChanged(frame, Connection.Frame.PLAYER_STATE);
    }

    /** Sends the frame unless the last one of its kind said the same; the game time (bytes 1 to 8) moves every tick, so it alone resends once a second. */
    private void sendIfChanged(FriendlyByteBuf frame, int kind) {
        byte[] bytes = new byte[frame.readableBytes()];
        frame.getBytes(0, bytes);
        byte[] last = kind == Connection.Frame.LEVEL_STATE ? sentLevelState
                : kind == Connection.Frame.PLAYER_INFO ? sentPlayerInfo : sentPlayerState;
        boolean same = kind == Connection.Frame.LEVEL_STATE
                ? last.length == bytes.length && Arrays.equals(bytes, 9, bytes.length, last, 9, last.length) && server.getTickCount() % 20 != 0
                : Arrays.equals(bytes, last);
        if (same) return;
        if (kind == Connection.Frame.LEVEL_STATE) sentLevelState = bytes;
        else if (kind == Connection.Frame.PLAYER_INFO) sentPlayerInfo = bytes;
        else sentPlayerState = bytes;
        connection.send(bytes);
    }

    // ---- from the client ----

    @Override
    public void handleFrame(FriendlyByteBuf frame) {
        if (removed) return;
        int kind = frame.readByte();
        switch (kind) {
            case Connection.Frame.PAYLOAD -> PayloadTable.receive(frame.readByteArray(), new Arrival(), server.registryAccess());
            case Connection.Frame.COMMAND -> handleChatCommand(frame.readUtf());
            case Connection.Frame.CHAT -> handleChat(frame.readUtf());
            case Connection.Frame.USE_ITEM -> handleUseItem(InteractionHand.values()[frame.readVarInt()]);
            case Connection.Frame.SELECT_SLOT -> {
                int slot = frame.readVarInt();
                if (slot >= 0 && slot < Inventory.getSelectionSize()) player.getInventory().selected = slot;
            }
            case Connection.Frame.VOICE -> de.maxhenkel.voicechat.Voicechat.microphonePacket(player.getUUID(), frame.readByteArray());
            case Connection.Frame.REQUEST_STATS -> sendStats();
            case Connection.Frame.CREATIVE_SLOT -> handleSetCreativeModeSlot(frame.readVarInt(), frame);
            default -> LOGGER.warn("{} sent an unknown frame kind {}", player.getGameProfile().getName(), kind);
        }
    }

    /** A stack from the creative inventory for one of the player's slots; the server takes it from a player in creative only. */
    private void handleSetCreativeModeSlot(int slot, FriendlyByteBuf frame) {
        // The slot goes straight to the inventory here; the game's handler takes a menu slot
        // number and ignores numbers outside the player's inventory menu.
        try {
            ItemStack stack = ItemStack.parseOptional(server.registryAccess(), NbtIo.read(new ByteBufInputStream(frame)));
            if (player.isCreative()) player.getInventory().setItem(slot, stack);
        } catch (java.io.IOException broken) {
            LOGGER.error("{} sent an unreadable creative stack", player.getGameProfile().getName(), broken);
        }
    }

    /** The player's statistics, by name, for the client's copy. */
    private void sendStats() {
        Map<Stat<?>, Integer> values = player.getStats().getValues();
        FriendlyByteBuf frame = Connection.frame(Connection.Frame.STATS);
        frame.writeVarInt(values.size());
        for (Map.Entry<Stat<?>, Integer> entry : values.entrySet()) {
            frame.writeUtf(entry.getKey().getName());
            frame.writeVarInt(entry.getValue());
        }
        connection.send(frame);
    }

    /** A command line the player typed, without its slash. */
    public void handleChatCommand(String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void handleChat(String message) {
        // This is broadcast as a plain system message; the game rejects illegal characters and
        // sends a signed player chat message.
        LOGGER.info("<{}> {}", player.getGameProfile().getName(), message);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal("<" + player.getGameProfile().getName() + "> " + message), false);
    }

    /** The server's half of using an item: the item's use runs against the server world, and its result goes back in the hand. */
    public void handleUseItem(InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return;
        // The item is used directly here; the game goes through the game mode, which does nothing
        // for spectators or for items on cooldown.
        InteractionResultHolder<ItemStack> result = stack.use(player.serverLevel(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
    }

    @Override
    public void onDisconnect(String reason) {
        if (removed) return;
        removed = true;
        LOGGER.info("{} lost connection: {}", player.getGameProfile().getName(), reason);
        HostLoader.get().playerLoggedOut(player);
        de.maxhenkel.voicechat.Voicechat.playerDisconnected(player.getUUID());
        server.getPlayerList().remove(player);
        server.getPlayerList().broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " left the game"), false);
    }

    public boolean isRemoved() {
        return removed;
    }

    private final class Arrival implements PayloadTable.Arrival {
        @Override
        public PacketFlow flow() {
            return PacketFlow.SERVERBOUND;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public void execute(Runnable task) {
            // Frames are handled on the server's main thread already.
            task.run();
        }
    }
}
