/*
 * Defers per-key sends on the current thread and collapses each key's state changes into one net
 * transition. begin() makes a new batch current and remembers the previous one as parent.
 * transition() and request() record into the current batch, or send at once when there is none.
 * close() restores the parent and hands pending entries up to it; at the outermost level it runs
 * each latest send unless the key ended where it started and nothing forced it.
 */
package ace.flight.physics;

import java.util.IdentityHashMap;
import java.util.Map;

/** Coalesces the output packets emitted per key into their net state transition. */
public final class OutputSyncBatch implements AutoCloseable {
    private static final ThreadLocal<OutputSyncBatch> CURRENT = new ThreadLocal<>();
    private final Map<Object, Pending> pending = new IdentityHashMap<>();
    /**
     * Read during field initialization, before the constructor installs this batch, so it holds
     * whichever batch was current when begin() ran.
     */
    private final OutputSyncBatch parent = CURRENT.get();
    private boolean closed;

    private static final class Pending {
        final boolean before;
        boolean after;
        boolean forced;
        Runnable send;

        Pending(boolean before, boolean after, boolean forced, Runnable send) {
            this.before = before;
            this.after = after;
            this.forced = forced;
            this.send = send;
        }
    }

    private OutputSyncBatch() {
        CURRENT.set(this);
    }

    public static OutputSyncBatch begin() {
        return new OutputSyncBatch();
    }

    public static void transition(Object key, boolean before, boolean after, boolean forced, Runnable send) {
        OutputSyncBatch current = CURRENT.get();
        if (current == null) {
            send.run();
            return;
        }
        Pending existing = current.pending.get(key);
        // The first record fixes before; later records for the same key only move after,
        // accumulate forced and keep the newest send.
        if (existing == null) {
            current.pending.put(key, new Pending(before, after, forced, send));
        } else {
            existing.after = after;
            existing.forced |= forced;
            existing.send = send;
        }
    }

    public static void request(Object key, Runnable send) {
        // Being forced, the entry is sent at close even though before equals after.
        transition(key, false, false, true, send);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(parent);
        }
        for (Map.Entry<Object, Pending> entry : pending.entrySet()) {
            Pending value = entry.getValue();
            if (parent != null) {
                // Hand the pending transition over to the enclosing batch, which is current again.
                transition(entry.getKey(), value.before, value.after, value.forced, value.send);
            } else if (!value.forced && value.before == value.after) {
                continue;
            } else {
                value.send.run();
            }
        }
        pending.clear();
    }
}
