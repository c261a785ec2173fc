/*
 * Lets preview code sample sail pressure as if one level were lifted by a fixed vertical offset.
 * Opening a scope makes it the current scope for this thread and remembers the enclosing one.
 * position() shifts queries for the matching level and marks the scope as sampled. close restores
 * the enclosing scope and must happen on the opening thread in reverse order of opening.
 */
package ace.flight.physics;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Thread-local scope that shifts sampled positions in one level up by a fixed offset. */
public final class SailPreviewPressure implements AutoCloseable {
    private static final ThreadLocal<SailPreviewPressure> ACTIVE = new ThreadLocal<>();

    private final Level level;
    private final double offset;
    private final SailPreviewPressure previous;
    /**
     * Scopes live in a ThreadLocal, so only the opening thread may close one.
     */
    private final Thread owner = Thread.currentThread();
    private boolean sampled;
    private boolean closed;

    private SailPreviewPressure(Level level, double offset) {
        // Rejected before registration, so a bad offset never becomes active.
        if (!Double.isFinite(offset))
            throw new IllegalArgumentException("Invalid preview altitude");
        this.level = level;
        this.offset = offset;
        previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static SailPreviewPressure atOffset(Level level, double offset) {
        return new SailPreviewPressure(level, offset);
    }

    public static Vector3dc position(Level level, Vector3dc position) {
        SailPreviewPressure active = ACTIVE.get();
        // Positions in other levels, or on a thread with no scope, are returned as the same
        // object, unshifted.
        if (active == null || active.level != level)
            return position;
        active.sampled = true;
        return new Vector3d(position).add(0.0, active.offset, 0.0);
    }

    public boolean sampled() {
        return sampled;
    }

    @Override
    public void close() {
        if (closed)
            return;
        // Closing out of order would restore the wrong enclosing scope, so it fails instead.
        if (Thread.currentThread() != owner || ACTIVE.get() != this)
            throw new IllegalStateException("Preview scope order");
        closed = true;
        // The outermost scope clears the ThreadLocal rather than leaving a null entry.
        if (previous == null)
            ACTIVE.remove();
        else
            ACTIVE.set(previous);
    }
}
