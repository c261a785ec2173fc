/*
 * Guards navigation control commits with one fair read-write lock shared by the whole process:
 * many readers can hold it at once, and a writer excludes everyone. The scope methods take the
 * lock and return a handle that releases it once when closed, which is meant for
 * try-with-resources. withWriteLock wraps an action in a write scope, so the lock is released even
 * when the action throws.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public final class NavigationControlCommitFence {
    /**
     * Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
     * hold off a waiting writer forever.
     */
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock(true);
    private static final Lock READ = LOCK.readLock();
    private static final Lock WRITE = LOCK.writeLock();

    private NavigationControlCommitFence() {
    }

    /**
     * The lock is held before the Scope exists and must be closed by the same thread, because
     * ReentrantReadWriteLock refuses an unlock from a thread that does not hold the lock.
     */
    public static Scope readScope() {
        READ.lock();
        return new Scope(READ);
    }

    public static Scope writeScope() {
        WRITE.lock();
        return new Scope(WRITE);
    }

    public static void withWriteLock(Runnable action) {
        Objects.requireNonNull(action, "action");
        try (Scope ignored = writeScope()) {
            action.run();
        }
    }

    public static <T> T withWriteLock(Supplier<T> action) {
        Objects.requireNonNull(action, "action");
        try (Scope ignored = writeScope()) {
            return action.get();
        }
    }

    public static final class Scope implements AutoCloseable {
        private Lock heldLock;

        private Scope(Lock heldLock) {
            this.heldLock = heldLock;
        }

        /**
         * The field is cleared before unlocking, so a second close throws instead of unlocking the
         * lock twice.
         */
        @Override
        public void close() {
            Lock lock = heldLock;
            if (lock == null) {
                throw new IllegalStateException("navigation control fence scope already closed");
            }
            heldLock = null;
            lock.unlock();
        }
    }
}
