/*
 * Thread-local cap on allocation solver iterations. limit() makes a cap active that can only
 * tighten the enclosing one, and close() restores the previous cap. With no active cap, current()
 * returns 120. For example, limit(200) still leaves 120, and limit(100) inside candidates() leaves
 * 80.
 */
package ace.flight.physics;

public final class AllocationBudget implements AutoCloseable {
    public static final int CANDIDATE_ITERATIONS = 80;

    private static final ThreadLocal<Integer> CURRENT = new ThreadLocal<>();

    private final Integer previous;

    private AllocationBudget(int budget) {
        // Zero and negative budgets are rejected before any thread-local state changes.
        if (budget < 1) {
            throw new IllegalArgumentException("budget must be positive");
        }
        this.previous = CURRENT.get();
        CURRENT.set(Math.min(current(), budget));
    }

    public static AllocationBudget limit(int budget) {
        return new AllocationBudget(budget);
    }

    public static AllocationBudget candidates() {
        return limit(CANDIDATE_ITERATIONS);
    }

    public static int current() {
        Integer value = CURRENT.get();
        return value == null ? 120 : value;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
