/*
 * Keeps a synchronized set of controller indices that need a reset after an interruption;
 * markInterrupted flags indices and consumeResetRequired reports and clears each flag once.
 */
package ace.flight.navigation;

import java.util.BitSet;
import java.util.Collection;
import java.util.Objects;

public final class NavigationBundleContinuityTracker {
    /**
     * Bit n is set when controller n needs a reset; bit 0 is never used because indices must be
     * positive.
     */
    private final BitSet resetRequired = new BitSet();

    public synchronized void markInterrupted(Collection<Integer> controllerIndices) {
        Objects.requireNonNull(controllerIndices, "controllerIndices");
        // Indices are checked one by one, so a bad index throws after the earlier ones are already
        // flagged.
        for (Integer controllerIndex : controllerIndices) {
            requireControllerIndex(controllerIndex);
            resetRequired.set(controllerIndex);
        }
    }

    /**
     * True at most once per mark, since marking an index twice sets the same bit.
     */
    public synchronized boolean consumeResetRequired(int controllerIndex) {
        requireControllerIndex(controllerIndex);
        if (!resetRequired.get(controllerIndex)) return false;
        resetRequired.clear(controllerIndex);
        return true;
    }

    synchronized int pendingCount() {
        return resetRequired.cardinality();
    }

    private static void requireControllerIndex(Integer controllerIndex) {
        if (controllerIndex == null || controllerIndex <= 0) {
            throw new IllegalArgumentException("controller index must be positive");
        }
    }
}
