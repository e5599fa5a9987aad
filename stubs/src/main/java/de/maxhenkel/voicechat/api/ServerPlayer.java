// Stand-in for the Simple Voice Chat API: the voice chat's view of a player on the server.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {

    UUID getUuid();
}
