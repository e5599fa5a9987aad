// Stand-in for the Simple Voice Chat API (its host, the mod): the voice chat server's API, one for each server start.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * A player's connection is live: it reads from the host whether that player's client has joined the
 * voice chat ({@link Voicechat#playerConnected}). Channels keep their targets by player UUID, so a
 * connection fetched later removes the same target.
 */
final class HostServerApi extends HostApi implements VoicechatServerApi {

    private final MinecraftServer server;
    private final Map<String, VolumeCategory> categories = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    HostServerApi(MinecraftServer server) {
        this.server = server;
    }

    void stop() {
        stopped = true;
        categories.clear();
    }

    @Override
    public StaticAudioChannel createStaticAudioChannel(UUID channelId) {
        return new Channel(Objects.requireNonNull(channelId, "channelId"));
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID player) {
        if (player == null || stopped || server.getPlayerList().getPlayer(player) == null) return null;
        return new Connection(player);
    }

    @Override
    public void registerVolumeCategory(VolumeCategory category) {
        categories.put(category.getId(), category);
    }

    @Override
    public void unregisterVolumeCategory(VolumeCategory category) {
        categories.remove(category.getId());
    }

    private final class Connection implements VoicechatConnection {
        private final UUID player;

        Connection(UUID player) {
            this.player = player;
        }

        @Override
        public boolean isInstalled() {
            return Voicechat.hasVoice(player);
        }

        @Override
        public boolean isConnected() {
            return !stopped && Voicechat.hasVoice(player);
        }

        @Override
        public boolean isDisabled() {
            // No client of the stand-in turns its voice chat off.
            return false;
        }

        @Override
        public ServerPlayer getPlayer() {
            return () -> player;
        }
    }

    private final class Channel implements StaticAudioChannel {
        private final UUID id;
        private final Set<UUID> targets = ConcurrentHashMap.newKeySet();

        Channel(UUID id) {
            this.id = id;
        }

        @Override
        public void send(byte[] opusData) {
            if (stopped || opusData == null) return;
            for (UUID target : targets) {
                if (Voicechat.hasVoice(target)) Voicechat.deliver(target, id, opusData);
            }
        }

        @Override
        public void addTarget(VoicechatConnection connection) {
            targets.add(connection.getPlayer().getUuid());
        }

        @Override
        public void removeTarget(VoicechatConnection connection) {
            targets.remove(connection.getPlayer().getUuid());
        }

        @Override
        public void clearTargets() {
            targets.clear();
        }

        @Override
        public void setBypassGroupIsolation(boolean bypass) {
            // The stand-in has no voice chat groups: every target hears the channel.
        }

        @Override
        public void setCategory(String category) {
            // Clients of the stand-in play nothing aloud, so no volume slider applies to the audio.
        }

        @Override
        public boolean isClosed() {
            return stopped;
        }
    }
}
