// Stand-in for NeoForge's FMLCommonSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /** Runs the work on the calling (main) thread, after which the returned future is complete. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            // The work runs at once; NeoForge queues it until the event's parallel dispatch ends.
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
