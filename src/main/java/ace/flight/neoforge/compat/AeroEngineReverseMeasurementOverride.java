/*
 * Runs a measurement while a per-fan reverse flag is in force on the current thread, and lets code
 * inside the measurement look that flag up. measure pushes an entry onto a thread-local stack and
 * pops it in finally, so scopes nest; currentFor returns the newest entry for a given fan.
 */
package ace.flight.neoforge.compat;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.DoubleSupplier;

/** Scopes each reverse decision to its own engine fan for the duration of a measurement. */
public final class AeroEngineReverseMeasurementOverride {
    private static final ThreadLocal<ArrayDeque<Entry>> OVERRIDES = new ThreadLocal<>();

    private AeroEngineReverseMeasurementOverride() {}

    public static double measure(
        Object engineFan,
        boolean reversed,
        DoubleSupplier measurement
    ) {
        Objects.requireNonNull(engineFan, "engineFan");
        Objects.requireNonNull(measurement, "measurement");
        ArrayDeque<Entry> stack = OVERRIDES.get();
        if (stack == null) {
            stack = new ArrayDeque<>();
            OVERRIDES.set(stack);
        }

        Entry entry = new Entry(engineFan, reversed);
        stack.addLast(entry);
        try {
            return measurement.getAsDouble();
        } finally {
            // The popped entry must be this call's own; otherwise the thread's stack is dropped,
            // and the thrown IllegalStateException replaces any exception from the measurement.
            Entry removed = stack.pollLast();
            if (removed != entry) {
                OVERRIDES.remove();
                throw new IllegalStateException(
                    "AeroEngine reverse measurement scopes closed out of order");
            }
            if (stack.isEmpty()) {
                OVERRIDES.remove();
            }
        }
    }

    public static Boolean currentFor(Object engineFan) {
        if (engineFan == null) return null;
        ArrayDeque<Entry> stack = OVERRIDES.get();
        if (stack == null || stack.isEmpty()) return null;
        Iterator<Entry> newestFirst = stack.descendingIterator();
        while (newestFirst.hasNext()) {
            Entry entry = newestFirst.next();
            // Fans match by identity and the newest entry wins, so an inner scope shadows an outer
            // one for the same fan; null means no scope covers the fan.
            if (entry.engineFan == engineFan) {
                return entry.reversed;
            }
        }
        return null;
    }

    private static final class Entry {
        private final Object engineFan;
        private final boolean reversed;

        private Entry(Object engineFan, boolean reversed) {
            this.engineFan = engineFan;
            this.reversed = reversed;
        }
    }
}
