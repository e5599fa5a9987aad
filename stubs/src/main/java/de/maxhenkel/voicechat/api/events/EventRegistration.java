// Stand-in for the Simple Voice Chat API: where a plug-in subscribes to the host's events.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {

    /** {@code onEvent} gets every fired event that is an instance of {@code eventClass}. */
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
