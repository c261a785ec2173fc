package ace.flight.physics;

import ace.flight.structure.FlightBodySnapshot;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Converts Sable's raw linear velocity into the velocity used by the controller
 * and predicts the linear gravity and drag impulse of one step.
 */
public final class SableVelocitySemantics {
    /** Fraction of one step's gravity removed from the raw velocity (10 / 21). */
    static final double PHASE_GRAVITY_FACTOR = 0.47619047619047616;

    private static final double FALLBACK_GRAVITY_MAGNITUDE = 10.0;
    private static final double FALLBACK_UNIVERSAL_DRAG = 0.0;
    private static final double MIN_DAMPING_DENOMINATOR = 1.0e-9;

    private SableVelocitySemantics() {
    }

    /**
     * Returns the linear velocity for the controller, read from the flight
     * snapshot if present and otherwise from the rigid body handle.
     */
    public static Vector3d controlLinearVelocityWorld(Object subLevel, RigidBodyHandle handle,
        double controlDt) throws Exception {
        FlightBodySnapshot snapshot = FlightBodySnapshot.current(subLevel);
        Vector3d raw = snapshot != null
            ? snapshot.rawVelocity()
            : handle.getLinearVelocity(new Vector3d());
        Vector3d gravity = FlightPhysicsController.getGravityWorld(subLevel, FALLBACK_GRAVITY_MAGNITUDE);
        return controlLinearVelocityWorld(raw, gravity, controlDt);
    }

    /** Pure form of the above; invalid input returns the raw velocity unchanged. */
    static Vector3d controlLinearVelocityWorld(Vector3dc rawLinearVelocityWorld,
        Vector3dc gravityWorldMetersPerSecondSq,
        double controlDt) {
        Vector3d result = new Vector3d(rawLinearVelocityWorld);
        if (!isFinite(result) || gravityWorldMetersPerSecondSq == null
            || !isFinite(gravityWorldMetersPerSecondSq)
            || !Double.isFinite(controlDt)
            || controlDt <= 0.0) {
            return result;
        }
        // Example: with gravity (0, -10, 0) and a step of 0.05, the returned y is raw y + 10/21 ×
        // 0.5 ≈ raw y + 0.238.
        return result.fma(-PHASE_GRAVITY_FACTOR * controlDt, gravityWorldMetersPerSecondSq);
    }

    /**
     * Predicts the drag, damping denominator and environment impulse of one
     * step; any failure yields an empty step.
     */
    public static LinearEnvironmentStep predictLinearEnvironmentStep(Object subLevel,
        RigidBodyHandle handle, double massKg, double controlDt) {
        try {
            FlightBodySnapshot snapshot = FlightBodySnapshot.current(subLevel);
            Vector3d raw = snapshot != null
                ? snapshot.rawVelocity()
                : handle.getLinearVelocity(new Vector3d());
            Vector3d gravity = FlightPhysicsController.getGravityWorld(
                subLevel, FALLBACK_GRAVITY_MAGNITUDE);
            double drag = FlightPhysicsController.getUniversalDrag(subLevel, FALLBACK_UNIVERSAL_DRAG);
            return predictLinearEnvironmentStep(raw, gravity, massKg, drag, controlDt);
        } catch (Throwable ignored) {
            return LinearEnvironmentStep.none();
        }
    }

    static LinearEnvironmentStep predictLinearEnvironmentStep(
        Vector3dc rawVelocityWorld, Vector3dc gravityWorldMetersPerSecondSq,
        double massKg, double universalDrag, double controlDt) {
        if (!Double.isFinite(massKg) || massKg <= 0.0
            || !Double.isFinite(controlDt) || controlDt <= 0.0) {
            return LinearEnvironmentStep.none();
        }
        Vector3d gravity = gravityWorldMetersPerSecondSq != null
            && isFinite(gravityWorldMetersPerSecondSq)
            ? new Vector3d(gravityWorldMetersPerSecondSq) : new Vector3d();
        boolean finiteVelocity = rawVelocityWorld != null && isFinite(rawVelocityWorld);
        // A non-finite velocity turns drag off, because the drag term multiplies the velocity.
        double drag = finiteVelocity && Double.isFinite(universalDrag) ? universalDrag : 0.0;
        double denominator = 1.0 + drag * controlDt;
        // A denominator at or below 1e-9 (drag ≤ -1/dt) would flip or blow up the impulse, so
        // damping is disabled instead.
        if (!Double.isFinite(denominator) || denominator <= MIN_DAMPING_DENOMINATOR) {
            drag = 0.0;
            denominator = 1.0;
        }
        // Implicit drag: impulse = m·dt·(g − drag·v) / (1 + drag·dt). Example: m=2, dt=0.1,
        // drag=1, v=0, g=(0, -10, 0) gives (0, -2/1.1, 0).
        Vector3d delta = gravity.mul(massKg * controlDt);
        if (drag != 0.0)
            delta.fma(-massKg * drag * controlDt, rawVelocityWorld);
        delta.div(denominator);
        return new LinearEnvironmentStep(drag, denominator, delta);
    }

    /**
     * Keeps the controlled axes of the environment impulse and, if a secondary
     * direction is given, adds the projection of the remaining impulse onto that
     * direction with its controlled axes removed.
     */
    public static Vector3d projectOntoControlledBodySubspace(
        Vector3dc environmentDeltaVBody, boolean controlsX, boolean controlsY,
        boolean controlsZ, Vector3dc secondaryDirection) {
        if (environmentDeltaVBody == null || !isFinite(environmentDeltaVBody)) {
            return new Vector3d();
        }
        Vector3d controlled = new Vector3d(
            controlsX ? environmentDeltaVBody.x() : 0.0,
            controlsY ? environmentDeltaVBody.y() : 0.0,
            controlsZ ? environmentDeltaVBody.z() : 0.0);
        if (secondaryDirection == null || !isFinite(secondaryDirection)) {
            return controlled;
        }
        Vector3d secondary = new Vector3d(secondaryDirection);
        if (controlsX)
            secondary.x = 0.0;
        if (controlsY)
            secondary.y = 0.0;
        if (controlsZ)
            secondary.z = 0.0;
        double secondarySq = secondary.lengthSquared();
        // A secondary direction that lies entirely in controlled axes has nothing left after they
        // are removed, so only the controlled part is returned.
        if (!Double.isFinite(secondarySq) || secondarySq <= 1.0e-18) {
            return controlled;
        }
        Vector3d environment = new Vector3d(environmentDeltaVBody);
        // The residual holds only the uncontrolled axes of the impulse.
        double alpha = environment.sub(controlled).dot(secondary) / secondarySq;
        return controlled.fma(alpha, secondary);
    }

    /** Predicted linear environment impulse of one step and its drag damping. */
    public record LinearEnvironmentStep(double universalDrag, double dampingDenominator,
        Vector3d environmentImpulse) {
        public LinearEnvironmentStep {
            // Defensive copies on construction and in the accessor keep the stored impulse from
            // being changed from outside.
            environmentImpulse =
                environmentImpulse == null ? new Vector3d() : new Vector3d(environmentImpulse);
        }

        public static LinearEnvironmentStep none() {
            return new LinearEnvironmentStep(0.0, 1.0, new Vector3d());
        }

        public Vector3d environmentImpulse() {
            return new Vector3d(environmentImpulse);
        }

        /** Scale from actuator force to the net force left after drag damping. */
        public double actuatorToNetForceScale() {
            return 1.0 / dampingDenominator;
        }

        /** Actuator force that yields the requested net force after the environment impulse and damping. */
        public Vector3d requiredActuatorForce(Vector3dc requestedNetForce, Vector3dc environmentDeltaVBody,
            double controlDt) {
            if (requestedNetForce == null || !SableVelocitySemantics.isFinite(requestedNetForce)
                || environmentDeltaVBody == null
                || !SableVelocitySemantics.isFinite(environmentDeltaVBody)
                || !Double.isFinite(controlDt) || controlDt <= 0.0) {
                return requestedNetForce == null ? new Vector3d() : new Vector3d(requestedNetForce);
            }
            // Inverts the step: (requested − ΔV/dt) × denominator, which undoes the environment
            // impulse and the drag damping.
            return new Vector3d(requestedNetForce)
                .fma(-1.0 / controlDt, environmentDeltaVBody)
                .mul(dampingDenominator);
        }
    }

    private static boolean isFinite(Vector3dc value) {
        return Double.isFinite(value.x()) && Double.isFinite(value.y()) && Double.isFinite(value.z());
    }
}
