// Stand-in for NeoForge's EventBus: only the members this mod calls.
package net.neoforged.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;

/**
 * An event bus of one kind: a mod's bus takes the {@link IModBusEvent} events, the game bus the
 * others. {@link #register} refuses a {@link SubscribeEvent} method of the other kind, so the host
 * registers each subscriber class on the bus its annotation names.
 */
public class EventBus implements IEventBus {
    /** One listener; eventType is null for a lambda, whose accepted types are learnt as events come. */
    private static final class Listener {
        final EventPriority priority;
        final Consumer<Event> consumer;
        final Class<?> eventType;
        final Map<Class<?>, Boolean> accepts = new HashMap<>();

        Listener(EventPriority priority, Class<?> eventType, Consumer<Event> consumer) {
            this.priority = priority;
            this.eventType = eventType;
            this.consumer = consumer;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final boolean modBus;

    public EventBus(boolean modBus) {
        this.modBus = modBus;
    }

    public boolean isModBus() {
        return modBus;
    }

    private boolean accepts(Class<?> eventType) {
        return IModBusEvent.class.isAssignableFrom(eventType) == modBus;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        add(new Listener(priority, declaredType(listener), (Consumer<Event>) listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        if (!accepts(eventType)) throw new IllegalArgumentException(eventType + " is not fired on " + this);
        add(new Listener(EventPriority.NORMAL, eventType, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            }
            if (!accepts(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException(method.getParameterTypes()[0] + " is not fired on " + this + ": " + method);
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(subscribe.priority(), method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(receiver, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                    if (e.getCause() instanceof Error error) throw error;
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        if (!accepts(event.getClass())) throw new IllegalArgumentException(event.getClass() + " is not fired on " + this);
        for (Listener listener : new ArrayList<>(listeners)) {
            // Stops at the first canceled check and calls no later listener, where NeoForge skips
            // only the listeners that do not receive canceled events.
            if (event instanceof ICancellableEvent cancellable && cancellable.isCanceled()) break;
            if (listener.eventType != null) {
                if (listener.eventType.isInstance(event)) listener.consumer.accept(event);
                continue;
            }
            Boolean known = listener.accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) continue;
            if (Boolean.TRUE.equals(known)) {
                listener.consumer.accept(event);
                continue;
            }
            // NeoForge resolves a lambda's event type when it is added; here it is learnt by
            // calling the lambda and catching its failed cast, then cached per event class.
            try {
                listener.consumer.accept(event);
                listener.accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                // A lambda's own cast of the argument fails in its hidden frame, so the trace then
                // starts here; anything else was thrown by the listener's body.
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !EventBus.class.getName().equals(trace[0].getClassName())) {
                    throw e;
                }
                listener.accepts.put(event.getClass(), false);
            }
        }
        return event;
    }

    @Override
    public String toString() {
        return modBus ? "mod event bus" : "game event bus";
    }

    private void add(Listener listener) {
        listeners.add(listener);
        // A stable sort by ordinal, so equal priorities keep registration order; this stub has
        // only HIGH, NORMAL and LOW, where NeoForge also has HIGHEST and LOWEST.
        listeners.sort(Comparator.comparingInt(l -> l.priority.ordinal()));
    }

    /** The parameter type of a listener class's accept method, or null for a lambda. */
    private static Class<?> declaredType(Consumer<?> listener) {
        Class<?> type = listener.getClass();
        if (type.isHidden() || type.isSynthetic()) return null;
        for (Method method : type.getMethods()) {
            if (method.getName().equals("accept") && method.getParameterCount() == 1 && !method.isBridge()) {
                return method.getParameterTypes()[0];
            }
        }
        return null;
    }
}
