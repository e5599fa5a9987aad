// Stand-in for Forge's IEventBus: listeners by event type; a plain Consumer's event type is read from its lambda with typetools.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> consumer);

    /** Hands the event to every listener of its type; true when it was canceled. */
    boolean post(Event event);
}
