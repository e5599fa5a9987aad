// Stand-in for Forge's CustomPayloadEvent: its Context tells a payload handler where the payload arrived.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.PayloadTable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class CustomPayloadEvent extends Event {
    public static class Context {
        private final PayloadTable.Arrival arrival;

        public Context(PayloadTable.Arrival arrival) {
            this.arrival = arrival;
        }

        public boolean isClientSide() {
            return arrival.flow().isClientbound();
        }

        public boolean isServerSide() {
            return !isClientSide();
        }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() {
            return isServerSide() && arrival.player() instanceof ServerPlayer sender ? sender : null;
        }

        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            arrival.execute(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (Throwable failure) {
                    done.completeExceptionally(failure);
                }
            });
            return done;
        }

        /**
         * The flag is ignored in this stub, unlike Forge, whose context records it so the handled
         * state can be read back.
         */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
