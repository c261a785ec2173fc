/*
 * Adds per-key hysteresis to flap angle commands. A direction is the sign of the normalized change
 * from the previous to the proposed angle, or zero inside the deadzone, and it is compared with
 * the last direction stored by recordApplied. A reversal against that stored direction is held,
 * returning the previous angle, until confirm sees the same reversal on two consecutive calls or
 * confirmTimed has accumulated a planning period of it. Both methods share the pending-direction
 * map, so using both for one key mixes their state.
 */
package ace.flight.physics;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the last applied command direction per key and holds direction reversals
 * until they are confirmed.
 */
public final class FlapReversalGuard<K> {
    public record Decision(double targetAngleDeg, boolean heldForConfirmation) {}

    private final Map<K, Integer> commandDirections = new HashMap<>();
    private final Map<K, Integer> pendingReversalDirections = new HashMap<>();

    /** Holds a reversal for one call before accepting it, unless immediate reversal is allowed. */
    public Decision confirm(K key, double previousTargetDeg, double proposedTargetDeg,
                            double directionDeadzoneDeg, boolean allowImmediateReversal) {
        int requestedDirection = direction(previousTargetDeg, proposedTargetDeg, directionDeadzoneDeg);
        int previousDirection = commandDirections.getOrDefault(key, 0);
        // No movement, or movement in the applied direction, passes and drops any pending
        // reversal.
        if (requestedDirection == 0 || requestedDirection == previousDirection) {
            pendingReversalDirections.remove(key);
            return new Decision(proposedTargetDeg, false);
        }
        // A key with no applied direction yet is never held.
        if (previousDirection != 0 && !allowImmediateReversal) {
            int pendingDirection = pendingReversalDirections.getOrDefault(key, 0);
            if (pendingDirection == requestedDirection) {
                pendingReversalDirections.remove(key);
                return new Decision(proposedTargetDeg, false);
            }
            // The first sight of this reversal, or a switch to the other direction, records it and
            // holds.
            pendingReversalDirections.put(key, requestedDirection);
            return new Decision(previousTargetDeg, true);
        }
        pendingReversalDirections.remove(key);
        return new Decision(proposedTargetDeg, false);
    }


    private final Map<K, Double> pendingReversalSeconds = new HashMap<>();
    /** Accepts a reversal once it has been requested for at least one planning period. */
    public Decision confirmTimed(K key, double previous, double proposed,
                                 double deadzone, boolean immediate, double elapsedSeconds) {
        int requested = direction(previous, proposed, deadzone);
        int old = commandDirections.getOrDefault(key, 0);
        if (requested == 0 || requested == old || old == 0 || immediate) {
            pendingReversalDirections.remove(key); pendingReversalSeconds.remove(key);
            return new Decision(proposed, false);
        }
        // Time accumulates only while the same direction stays pending, and a fresh reversal
        // starts at zero; with 0.05 second calls it is held at 0, 0.05 and 0.10 and accepted at
        // 0.15.
        double duration = pendingReversalDirections.getOrDefault(key, 0) == requested
                ? pendingReversalSeconds.getOrDefault(key, 0.0) + Math.max(0.0, elapsedSeconds) : 0.0;
        if (duration + 1.0e-9 >= FlapPlanningSchedule.PERIOD_SECONDS) {
            pendingReversalDirections.remove(key); pendingReversalSeconds.remove(key);
            return new Decision(proposed, false);
        }
        pendingReversalDirections.put(key, requested); pendingReversalSeconds.put(key, duration);
        return new Decision(previous, true);
    }

    public void recordApplied(K key, double previousTargetDeg, double appliedTargetDeg,
                              double directionDeadzoneDeg) {
        int appliedDirection = direction(previousTargetDeg, appliedTargetDeg, directionDeadzoneDeg);
        // Within the deadzone the stored direction is kept, so small moves do not erase it.
        if (appliedDirection != 0) commandDirections.put(key, appliedDirection);
    }

    public void remove(K key) {
        pendingReversalSeconds.remove(key); commandDirections.remove(key); pendingReversalDirections.remove(key);
    }

    public void clear() {
        pendingReversalSeconds.clear(); commandDirections.clear(); pendingReversalDirections.clear();
    }

    private static int direction(double fromAngleDeg, double toAngleDeg, double deadzoneDeg) {
        double delta = SymmetricSailFlapAllocation.normalizeDegrees(toAngleDeg - fromAngleDeg);
        // A negative deadzone is treated as zero.
        if (Math.abs(delta) < Math.max(0.0, deadzoneDeg)) return 0;
        return delta > 0.0 ? 1 : -1;
    }
}
