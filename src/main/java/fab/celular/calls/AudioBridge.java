package fab.celular.calls;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The only contact point between {@link CallCoordinator} and a voice mod, so the phone
 * never carries a compile-time dependency on one.
 *
 * <p>{@link #available()} is what callers gate on; every other method has a harmless default.
 */
public interface AudioBridge {
    /** Whether this implementation can provide call audio on the running server. */
    boolean available();

    /**
     * Called once a room turns active and again whenever a participant lacks a channel, so it may
     * be invoked repeatedly for the same line id.
     */
    default void abrirLinha(MinecraftServer servidor, UUID linhaId, String titulo, Set<UUID> gente) {}
    /**
     * Receives only those who answered, because only they were given the line.
     */
    default void fecharLinha(MinecraftServer servidor, UUID linhaId, Set<UUID> gente) {}
    /**
     * Called when a player disconnects, after their room has been closed.
     */
    default void esquecer(UUID jogador) {}

    /** Mutes or unmutes one participant's voice in the call. */
    default void mudo(UUID jogador, boolean calado) {}

    /**
     * Can the server reach this player's voice channel. {@link #available()} only promises a
     * voice mod is installed; this answers per player.
     *
     * <p>Defaults to {@link #available()} so an implementation that cannot tell per player
     * still reports the channel as present.
     */
    default boolean temCanal(UUID jogador) {
        // Without a mod this is false, so ringing rooms still show a channel and active ones do
        // not.
        return available();
    }

    /** @return true while this player is talking. */
    default boolean falando(UUID jogador) {
        // A bridge that cannot read speech reports nobody as talking.
        return false;
    }
}
