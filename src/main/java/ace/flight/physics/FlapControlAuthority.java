/*
 * Estimates, for each rotation axis, what fraction of the requested angular acceleration the
 * previous allocation actually produced. observe turns the previous target and actual torques into
 * angular accelerations through the inverse inertia and filters the per-axis ratios into a
 * Snapshot, which clamps and copies its values. begin installs a snapshot for one body on the
 * calling thread until the scope closes, and current returns it only for that body.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Estimates per-axis maneuver authority from how well the previous allocation met its torque demand,
 * and makes the current estimate available per thread through a scope.
 */
public final class FlapControlAuthority {
    private FlapControlAuthority() {}

    public record Snapshot(boolean available,
                           double maneuverScale,
                           double accelerationError,
                           Vector3d requestedAcceleration,
                           Vector3d executedAcceleration,
                           double followingDelaySeconds,
                           Vector3d axisManeuverScale) {
        public Snapshot(boolean available, double maneuverScale, double accelerationError) {
            this(available, maneuverScale, accelerationError, null, null, 0.0, null);
        }

        public Snapshot(boolean available, double maneuverScale, double accelerationError,
                        Vector3d requestedAcceleration, Vector3d executedAcceleration,
                        double followingDelaySeconds) {
            // Without a per-axis estimate, every axis uses the scalar maneuver scale.
            this(available, maneuverScale, accelerationError, requestedAcceleration,
                    executedAcceleration, followingDelaySeconds, new Vector3d(maneuverScale));
        }

        /**
         * Canonicalizes every construction: vectors are copied, each axis scale is clamped to
         * [0.15, 1] (or set to 1 when unavailable or non-finite), and the scalar maneuverScale is
         * replaced by the smallest axis scale. The following delay is clamped to [0, 0.5], with
         * non-finite values mapped to 0.5.
         */
        public Snapshot {
            requestedAcceleration = requestedAcceleration == null
                    ? null : new Vector3d(requestedAcceleration);
            executedAcceleration = executedAcceleration == null
                    ? null : new Vector3d(executedAcceleration);
            axisManeuverScale = axisManeuverScale == null
                    ? new Vector3d(maneuverScale) : new Vector3d(axisManeuverScale);
            for (int axis = 0; axis < 3; axis++) {
                double value = axisManeuverScale.get(axis);
                axisManeuverScale.setComponent(axis, available && Double.isFinite(value)
                        ? Math.max(0.15, Math.min(1.0, value)) : 1.0);
            }
            maneuverScale = Math.min(axisManeuverScale.x, Math.min(axisManeuverScale.y,
                    axisManeuverScale.z));
            followingDelaySeconds = Double.isFinite(followingDelaySeconds)
                    ? Math.max(0.0, Math.min(0.5, followingDelaySeconds)) : 0.5;
        }

        /**
         * The accessors return copies, so callers cannot alter a snapshot.
         */
        public Vector3d requestedAcceleration() {
            return requestedAcceleration == null ? null : new Vector3d(requestedAcceleration);
        }

        public Vector3d executedAcceleration() {
            return executedAcceleration == null ? null : new Vector3d(executedAcceleration);
        }

        public Vector3d axisManeuverScale() {
            return new Vector3d(axisManeuverScale);
        }

        public static Snapshot unavailable() {
            return new Snapshot(false, 1.0, 0.0);
        }

        /**
         * The square root softens the limit: a maneuver scale of 0.25 gives a turn-rate scale of
         * 0.5.
         */
        public double turnRateScale() {
            return Math.sqrt(maneuverScale);
        }

        /**
         * Blends the per-axis scales weighted by the squared components of the given direction, so a
         * single-axis demand is not limited by another axis's authority.
         */
        public double maneuverScale(Vector3dc angularAcceleration) {
            // With axis scales (0.4, 1, 1), a demand of (1, 0, 0) gets 0.4 and a demand of (1, 1,
            // 0) gets (0.4 + 1) / 2 = 0.7; a missing, non-finite or near-zero demand gets 1.
            if (!available || angularAcceleration == null || !angularAcceleration.isFinite()) return 1.0;
            double lengthSquared = angularAcceleration.lengthSquared();
            if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0e-12) return 1.0;
            double scale = (angularAcceleration.x() * angularAcceleration.x() * axisManeuverScale.x
                    + angularAcceleration.y() * angularAcceleration.y() * axisManeuverScale.y
                    + angularAcceleration.z() * angularAcceleration.z() * axisManeuverScale.z)
                    / lengthSquared;
            return Math.max(0.15, Math.min(1.0, scale));
        }

        /**
         * Deceleration actually executed against the motion when the request opposed it.  NaN is the
         * "not measured" sentinel.
         */
        public double brakingAcceleration(Vector3dc velocity, double motionSign) {
            if (!available || requestedAcceleration == null || executedAcceleration == null
                    || !requestedAcceleration.isFinite() || !executedAcceleration.isFinite()
                    || Math.abs(motionSign) < 1.0e-9) return Double.NaN;
            double motion = Math.signum(motionSign);
            // Only a request opposing the motion, below -0.03, counts as braking. Velocity is used
            // as given, so its length scales both this test and the result.
            if (motion * requestedAcceleration.dot(velocity) >= -0.03) return Double.NaN;
            // Executed acceleration against the motion, floored at zero, so an executed push along
            // the motion reports no braking.
            return Math.max(0.0, -motion * executedAcceleration.dot(velocity));
        }
    }

    public static Snapshot observe(Snapshot previous,
                                   AllocationResult previousAllocation,
                                   Matrix3dc inertia,
                                   Vector3d angularVelocity,
                                   double dt) {
        return observe(previous, previousAllocation, inertia, angularVelocity, dt, 0.0);
    }

    /**
     * previous must be non-null; an unavailable previous restarts every axis from full authority.
     */
    public static Snapshot observe(Snapshot previous,
                                   AllocationResult previousAllocation,
                                   Matrix3dc inertia,
                                   Vector3d angularVelocity,
                                   double dt,
                                   double estimatedFollowingDelay) {
        // Rejects missing or non-finite inputs, a near-singular inertia and any step outside (0,
        // 0.25].
        if (previousAllocation == null || inertia == null || !new Matrix3d(inertia).isFinite()
                || inertia.determinant() <= 1.0e-9 || angularVelocity == null
                || !angularVelocity.isFinite() || !Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) {
            // Without valid inputs nothing was observed; report normal authority.
            return Snapshot.unavailable();
        }
        Matrix3d inv = new Matrix3d(inertia).invert();
        Vector3d requested = inv.transform(new Vector3d(previousAllocation.targetTorque()));
        Vector3d executed = inv.transform(new Vector3d(previousAllocation.actualTorque()));
        if (!requested.isFinite() || !executed.isFinite()) return Snapshot.unavailable();
        // Axis scales drop quickly and recover slowly.
        Vector3d axisScales = previous.available()
                ? previous.axisManeuverScale() : new Vector3d(1.0);
        for (int axis = 0; axis < 3; axis++) {
            double command = requested.get(axis);
            double previousAxis = axisScales.get(axis);
            double sample;
            // Commands above 0.12 give a measured ratio: executed 0.3 against a command of 0.6
            // samples 0.5, and a wrong-sign result falls to 0.15.
            if (Math.abs(command) > 0.12) {
                // Ratio of executed to requested acceleration on this axis.
                sample = Math.max(0.15, Math.min(1.0, executed.get(axis) / command));
            } else if (Math.abs(angularVelocity.get(axis)) < 0.10
                    && Math.abs(command - executed.get(axis)) < 0.12) {
                // Only a quiet axis with a small command and small error recovers to full authority.
                sample = 1.0;
            } else {
                sample = previousAxis;
            }
            // With dt 0.05, a drop from 1.0 toward 0.5 reaches about 0.80 in one step, while
            // recovery from 0.5 toward 1.0 reaches only about 0.506.
            double tau = sample < previousAxis ? 0.10 : 4.0;
            axisScales.setComponent(axis, previousAxis
                    + (sample - previousAxis) * (1.0 - Math.exp(-dt / tau)));
        }
        // The error is the length of the requested-minus-executed vector; the scalar 1.0 passed on
        // is replaced by the smallest axis scale.
        double residual = requested.distance(executed);
        return new Snapshot(true, 1.0, residual, requested, executed, estimatedFollowingDelay,
                axisScales);
    }

    private record Entry(Object body, Snapshot snapshot) {}

    /**
     * Per-thread current entry; nested scopes form a stack through each Scope's saved previous
     * entry.
     */
    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<>();

    /**
     * Bodies are compared by identity, so an equal but distinct body, or no open scope, gets the
     * neutral snapshot.
     */
    public static Snapshot current(Object body) {
        Entry entry = CURRENT.get();
        return entry != null && entry.body() == body ? entry.snapshot() : Snapshot.unavailable();
    }

    /**
     * Close the scope, for example with try-with-resources; scopes on one thread must close in
     * reverse order of begin.
     */
    public static Scope begin(Object body, Snapshot snapshot) {
        return new Scope(body, snapshot);
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so this captures the outer entry
         * before it is replaced.
         */
        private final Entry previous = CURRENT.get();

        private Scope(Object body, Snapshot snapshot) {
            CURRENT.set(new Entry(body, snapshot));
        }

        @Override
        public void close() {
            // Restores the outer scope's entry, or clears the thread-local when this was the
            // outermost scope.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
