// Stand-in for Minecraft's ClientLevel: the client's copy of the level it is in.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Time and weather come from the server; the players are this client's own player plus the other
 * players the server reports.
 */
public class ClientLevel extends Level {
    public final ClientPacketListener connection;
    private final Map<UUID, RemotePlayer> otherPlayers = new LinkedHashMap<>();

    public ClientLevel(ClientPacketListener connection) {
        super(Level.OVERWORLD, true);
        this.connection = connection;
    }

    @Override
    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.level() == this) players.add(player);
        players.addAll(this.otherPlayers.values());
        return players;
    }

    /** Another player came into view (the server reports it). */
    public void addPlayer(RemotePlayer player) {
        this.otherPlayers.put(player.getUUID(), player);
    }

    public void removePlayer(UUID id) {
        this.otherPlayers.remove(id);
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // distanceDelay is ignored, so the sound plays at once, where Minecraft delays far sounds
        // by their distance from the camera.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch,
                SoundInstance.createUnseededRandom(), x, y, z));
    }
}
