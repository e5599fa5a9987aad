// Stand-in for Forge's ParallelDispatchEvent: setup events whose enqueued work the host runs on the main thread afterwards.
package net.minecraftforge.fml.event.lifecycle;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
                throw failure;
            }
        });
        return done;
    }

    /** Runs the enqueued work, in order, on the calling (main) thread. */
    public void runEnqueuedWork() {
        Runnable task;
        while ((task = work.poll()) != null) task.run();
    }
}
