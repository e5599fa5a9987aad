// Stand-in for the Simple Voice Chat API: the base of the events the host fires to plug-ins.
package de.maxhenkel.voicechat.api.events;

public abstract class Event {

    private final boolean cancellable;
    /**
     * Unlike the library's Event, this stub has no isCancelled, so cancellation can't be read
     * back.
     */
    private volatile boolean cancelled;

    protected Event(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    /** @return whether the event is now cancelled (false for an event that can't be) */
    public boolean cancel() {
        if (cancellable) cancelled = true;
        return cancelled;
    }
}
