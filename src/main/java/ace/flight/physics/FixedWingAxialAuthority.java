/*
 * Estimates how much axial acceleration, forward and backward along a normalized forward axis, a
 * supplied allocator can deliver while still holding the reference transverse force and reference
 * torque. estimate splits the reference force into axial and transverse parts and runs search once
 * per direction. search feeds candidate force requests to the allocate function and keeps only
 * results that capacity certifies. verifiedCapacity applies the same certification to one final
 * allocation, and angleBounds freezes unowned entries at their current values.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialBudget;

import java.util.function.Function;

import org.joml.Vector3d;

/** Bounded per-tick axial limits protected by the shared slot-aware allocator. */
public final class FixedWingAxialAuthority {
    private static final int MAX_REQUESTS_PER_DIRECTION = 6;

    private FixedWingAxialAuthority() {}

    /**
     * All four arrays must share one length. The bounds are cloned before unowned entries are
     * collapsed to current, so the caller's arrays are not modified; returns {lower, upper}.
     */
    public static double[][] angleBounds(double[] current, double[] lower, double[] upper, boolean[] owned) {
        if (current.length != lower.length || current.length != upper.length || current.length != owned.length)
            throw new IllegalArgumentException("axial_angle_authority_count");
        lower = lower.clone();
        upper = upper.clone();
        for (int i = 0; i < current.length; i ++) if (!owned[i]) lower[i] = upper[i] = current[i];
        return new double[][]{lower, upper};
    }

    public static FixedWingAxialBudget.Limits estimate(double mass, Vector3d forward,
                                                       double[] referenceForce, double[] referenceTorque,
                                                       double propulsionAuthority, Function<double[], AllocationResult> allocate) {
        // Delegates with the stepped search enabled.
        return estimate(mass, forward, referenceForce, referenceTorque, propulsionAuthority, allocate, true);
    }

    /** With {@code allowAngularAuthority} false, only the full-span request is evaluated in each direction. */
    public static FixedWingAxialBudget.Limits estimate(double mass, Vector3d forward,
                                                       double[] referenceForce, double[] referenceTorque,
                                                       double propulsionAuthority, Function<double[], AllocationResult> allocate,
                                                       boolean allowAngularAuthority) {
        // Invalid mass, forward or propulsion authority yields UNAVAILABLE instead of limits.
        if (!Double.isFinite(mass) || mass <= 0.0 || !forward.isFinite() || forward.lengthSquared() < 1e-12
            || !Double.isFinite(propulsionAuthority) || propulsionAuthority < 0.0)
            return FixedWingAxialBudget.Limits.UNAVAILABLE;
        Vector3d axis = new Vector3d(forward).normalize();
        double referenceAxial = new Vector3d(referenceForce).dot(axis);
        Vector3d referenceTransverse = new Vector3d(referenceForce).fma(-referenceAxial, axis);
        // The request span covers propulsion plus the existing axial force, at least 1; e.g.
        // propulsion 800 and reference axial -200 give 1000.
        double upper = Math.max(1.0, propulsionAuthority + Math.abs(referenceAxial));
        if (!Double.isFinite(upper) || !referenceTransverse.isFinite() || !new Vector3d(referenceTorque).isFinite())
            return FixedWingAxialBudget.Limits.UNAVAILABLE;
        double up = search(mass, axis, referenceTransverse, referenceTorque, referenceAxial, upper, allocate, 1, allowAngularAuthority);
        double down = search(mass, axis, referenceTransverse, referenceTorque, referenceAxial, upper, allocate, -1, allowAngularAuthority);
        return new FixedWingAxialBudget.Limits(true, up, down);
    }

    private static double search(double mass, Vector3d axis, Vector3d referenceTransverse,
                                 double[] referenceTorque, double referenceAxial, double upper,
                                 Function<double[], AllocationResult> allocate, int sign, boolean allowAngularAuthority) {
        // The full-span request keeps the reference transverse force and pushes sign*upper along
        // the axis; if capacity rejects it, best starts at 0.
        AllocationResult anchor = allocate.apply(array(new Vector3d(referenceTransverse).fma(sign * upper, axis)));
        double fallback = capacity(anchor, axis, referenceTransverse, referenceTorque, mass, sign);
        double best = Double.isFinite(fallback) ? fallback : 0.0;
        // Present axial acceleration in this direction, clamped at 0.
        double floor = Math.max(0.0, sign * referenceAxial / mass);
        double tolerance = (0.05 + 1e-5 * Math.abs(referenceAxial)) / mass;
        double request = Math.min(upper, Math.max(1.0, mass * 0.25));
        // Skip the stepped search when the full-span request already beats the present axial acceleration,
        // or when the first step would already be the full span.
        if (!allowAngularAuthority || best > floor + tolerance || request >= upper) return best;
        // Evaluate a bounded geometric sequence ending at the full span and keep only certified allocations.
        // A failure falls back to the best proven value.
        for (int i = 0; i < MAX_REQUESTS_PER_DIRECTION; i ++) {
            // The last of the six steps is forced to the full span. With mass 10 and upper 1000
            // the requests are 2.5, 10, 40, 160, 640 and 1000; with mass 100 and upper 200 they
            // are 25, 100 and 200, and the loop stops early.
            if (i == MAX_REQUESTS_PER_DIRECTION - 1) request = upper;
            AllocationResult result = allocate.apply(array(new Vector3d(referenceTransverse).fma(sign * request, axis)));
            double proven = capacity(result, axis, referenceTransverse, referenceTorque, mass, sign);
            if (Double.isFinite(proven)) best = Math.max(best, proven);
            if (request >= upper) break;
            request = Math.min(upper, request * 4.0);
        }
        return best;
    }

    /** Recomputes the axial acceleration certified by a final allocation result. */
    public static double verifiedCapacity(double mass, Vector3d forward, double[] referenceForce,
                                          double[] referenceTorque, AllocationResult result, boolean forward_axis) {
        // The transverse reference is recomputed as in estimate, and forward_axis selects the
        // sign.
        Vector3d axis = new Vector3d(forward).normalize();
        Vector3d transverse = new Vector3d(referenceForce);
        transverse.fma(-transverse.dot(axis), axis);
        return capacity(result, axis, transverse, referenceTorque, mass, forward_axis ? 1 : -1);
    }

    private static double capacity(AllocationResult result, Vector3d axis, Vector3d referenceTransverse,
                                   double[] referenceTorque, double mass, int sign) {
        // force is a new Vector3d, so the in-place fma below cannot alter the result's own vector.
        Vector3d force = new Vector3d(result.actualForce());
        Vector3d torque = new Vector3d(result.actualTorque());
        if (!force.isFinite() || !torque.isFinite()) return Double.NaN;
        // A result whose torque misses the reference by more than the allocator's tolerance
        // certifies nothing.
        if (AllocationPriority.error(result.actualTorque(), referenceTorque)
            > AllocationPriority.torqueTolerance(referenceTorque) + 1e-8) return Double.NaN;
        double axial = force.dot(axis);
        // The transverse remainder of the actual force must match the reference transverse force
        // within 0.05 plus 1e-5 of its magnitude.
        double crossforce = force.fma(-axial, axis).distance(referenceTransverse);
        double tolerance = 0.05 + 1e-5 * referenceTransverse.length() + 1e-8;
        if (crossforce > tolerance) return Double.NaN;
        // Counts acceleration in the requested direction only; axial force the other way gives 0.
        return Math.max(0.0, sign * axial / mass);
    }

    private static double[] array(Vector3d vector) {
        return new double[]{vector.x, vector.y, vector.z};
    }
}
