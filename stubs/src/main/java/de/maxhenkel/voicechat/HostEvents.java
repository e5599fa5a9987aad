// Stand-in for the Simple Voice Chat API (its host, the mod): the one event registration every plug-in of a load gets.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HostEvents implements EventRegistration {

    private static final Logger LOGGER = LoggerFactory.getLogger("voicechat");

    private record Listener<T extends Event>(Class<T> eventClass, Consumer<T> onEvent) {
        void offer(Event event) {
            if (eventClass.isInstance(event)) onEvent.accept(eventClass.cast(event));
        }
    }

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.add(new Listener<>(eventClass, onEvent));
    }

    /** Hands the event to each listener of its type, in the order they registered; one failing stops no other. */
    void fire(Event event) {
        for (Listener<?> listener : listeners) {
            try {
                listener.offer(event);
            } catch (Throwable failure) {
                LOGGER.error("[voicechat] a plug-in failed on {}", event.getClass().getSimpleName(), failure);
            }
        }
    }
}
