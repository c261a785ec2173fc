/*
 * Holds one controller's mutable flight settings, PID gains, per-axis error memory and last-tick
 * telemetry as public fields. copy() clones field by field through Object.clone; since every field
 * is a primitive or an immutable String, the copy is a full snapshot that shares nothing mutable
 * with the original.
 */
package ace.flight.control;

public final class FlightControllerState implements Cloneable {
    public FlightControllerState copy() {
        try {
            return (FlightControllerState) super.clone();
        } catch (CloneNotSupportedException impossible) {
            // Cannot happen because the class implements Cloneable; wrapping the exception in
            // AssertionError keeps copy() free of a checked exception.
            throw new AssertionError(impossible);
        }
    }

    public boolean enabled = false;

    // Block-forward direction expressed in body coordinates, chosen in cardinal facings.
    public String bodyForwardName = BodyForwardFacing.NORTH.serializedName();
    /**
     * The defaults match BodyForwardFacing.NORTH, the vector (0, 0, -1); BodyForwardFacing.applyTo
     * sets the name and the vector together, so direct writers should keep all four fields in
     * agreement.
     */
    public double bodyForwardX = 0.0;
    public double bodyForwardY = 0.0;
    public double bodyForwardZ = -1.0;

    public boolean hover = false;
    public boolean hoverDamper = false;
    /** Hover by applying force at a single point. */
    public boolean usePointForceHover = false;

    // Desired body-frame velocity.
    public double targetVx = 0.0, targetVy = 0.0, targetVz = 0.0;

    // Desired body-frame angular velocity.
    public double targetWx = 0.0, targetWy = 0.0, targetWz = 0.0;

    // Linear PID controller gains and state.
    public double linKpX = 0.5;
    public double linKiX = 0.0;
    public double linKdX = 0.0;
    public double linKpY = 0.5;
    public double linKiY = 0.0;
    public double linKdY = 0.0;
    public double linKpZ = 0.5;
    public double linKiZ = 0.0;
    public double linKdZ = 0.0;

    /**
     * Per-axis memory for the linear PID: running integrals, last errors, and flags telling
     * whether a last error has been stored yet; all start at zero or false.
     */
    public double linIX = 0.0;
    public double linIY = 0.0;
    public double linIZ = 0.0;
    public double linLastEX = 0.0;
    public double linLastEY = 0.0;
    public double linLastEZ = 0.0;
    public boolean linHasLastEX = false;
    public boolean linHasLastEY = false;
    public boolean linHasLastEZ = false;
    /**
     * Defaults to 80 while the integrals themselves start at 0.
     */
    public double linIMax = 80.0;

    public double kwx = 10.0;
    public double kwy = 10.0;
    public double kwz = 10.0;
    public double g = 10.0;
    public double hoverScale = 0.99;

    // Altitude hold.
    public boolean altitudeHold = false;
    public boolean altitudeHoldCoupling = false;
    public boolean altitudeMinimumMode = false;
    public double targetAltitude = 0.0;
    public double altitudeKp = 2.0;
    public double altitudeKd = 3.0;
    public double lastAltitudeError = 0.0;
    public double lastAltitudeCommandAccel = 0.0;

    public boolean altitudeVelocityDamping = false;
    public double altitudeVelocityKp = 0.5;
    public double altitudeVelocityKd = 0.0;
    public double altitudeVelocityLastEX = 0.0;
    public double altitudeVelocityLastEZ = 0.0;
    public boolean altitudeVelocityHasLastEX = false;
    public boolean altitudeVelocityHasLastEZ = false;
    public boolean horizontalMotionCoupling = false;
    public double horizontalMotionKp = 0.5;
    public double horizontalMotionKd = 0.0;
    public double horizontalMotionLastEX = 0.0;
    public double horizontalMotionLastEZ = 0.0;
    public boolean horizontalMotionHasLastEX = false;
    public boolean horizontalMotionHasLastEZ = false;

    public boolean angularVelocityCoupling = false;
    public double angularVelocityKp = 5.0;
    public double angularVelocityKd = 0.0;
    public double angularVelocityMax = 0.0;
    public double angularVelocityLastEX = 0.0;
    public double angularVelocityLastEY = 0.0;
    public double angularVelocityLastEZ = 0.0;
    public boolean angularVelocityHasLastEX = false;
    public boolean angularVelocityHasLastEY = false;
    public boolean angularVelocityHasLastEZ = false;

    /**
     * Per-axis enable flags default to true, and the per-axis gains repeat the shared
     * angularVelocityKp and angularVelocityKd defaults of 5 and 0.
     */
    public boolean enableWx = true, enableWy = true, enableWz = true;
    public double angularVelocityKpX = 5.0;
    public double angularVelocityKpY = 5.0;
    public double angularVelocityKpZ = 5.0;
    public double angularVelocityKdX = 0.0;
    public double angularVelocityKdY = 0.0;
    public double angularVelocityKdZ = 0.0;

    // Body-axis linear velocity controller.
    public boolean velocityCoupling = false;
    public double velocityKp = 5.0;
    public double velocityKd = 0.0;
    public double velocityMax = 0.0;
    public double velocityLastEX = 0.0;
    public double velocityLastEY = 0.0;
    public double velocityLastEZ = 0.0;
    public boolean velocityHasLastEX = false;
    public boolean velocityHasLastEY = false;
    public boolean velocityHasLastEZ = false;
    /**
     * Per-axis enables default to true, and the per-axis gains repeat the shared velocityKp and
     * velocityKd defaults of 5 and 0.
     */
    public boolean enableVx = true, enableVy = true, enableVz = true;
    public double velocityKpX = 5.0;
    public double velocityKpY = 5.0;
    public double velocityKpZ = 5.0;
    public double velocityKdX = 0.0;
    public double velocityKdY = 0.0;
    public double velocityKdZ = 0.0;

    // Attitude controller.
    public boolean levelHold = false;
    public double targetPitch = 0.0;
    public double targetYaw = 0.0;
    public double targetRoll = 0.0;
    /** Name of the attitude target policy. */
    public String attitudeTargetMode = "none";
    /** Ignore the yaw component of the attitude error. */
    public boolean attitudeIgnoreYawError = false;
    /**
     * Target orientation as a quaternion (x, y, z, w), defaulting to the identity (0, 0, 0, 1);
     * hasTargetOrientation starts false.
     */
    public double targetQx = 0.0;
    public double targetQy = 0.0;
    public double targetQz = 0.0;
    public double targetQw = 1.0;
    public boolean hasTargetOrientation = false;
    public double levelKp = 5.0;
    public double levelKd = 5.0;
    public double levelDead = 0.003;
    public double levelMinImpulse = 10.0;

    // Telemetry from last tick.
    public double lastLiftMagnitude = 0.0;
    public double lastGravityMagnitude = 0.0;

}
