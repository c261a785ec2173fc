// Stand-in for NeoForge's IEventBus: only the members this mod calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its parameter declares. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Registers the {@link SubscribeEvent} methods of a class (static) or an object (instance). */
    void register(Object target);

    /** Calls every listener whose event type accepts the event, by priority, and returns the event. */
    <T extends Event> T post(T event);
}
