/*
 * Groups the input snapshots a controller node can publish: one record per controller kind, plus
 * Unknown for when a node has no input data. Each record that implements the interface is a plain
 * data carrier. Quaternion, Vector3 and Axis do not implement the interface; they are shared value
 * types nested inside those records.
 */
package ace.flight.navigation;

/**
 * Compact snapshot of operator/runtime inputs feeding a controller.
 */
public interface NavigationControllerInputs {
    record ControllerPower(boolean working) implements NavigationControllerInputs {
    }

    record Quaternion(double x, double y, double z, double w) {
    }

    record Vector3(double x, double y, double z) {
    }

    /**
     * Per-axis input used by both body velocity snapshots for x, y and z. It holds separate
     * positive and negative signal levels, the disabled and redstone-claimed flags, the target in
     * effect, and the source of that input.
     */
    record Axis(
            int positiveSignal,
            int negativeSignal,
            boolean disabled,
            boolean redstoneClaimed,
            double effectiveTarget,
            NavigationInputSource source) {
    }

    /**
     * Holds a target orientation only when hasTargetOrientation is set; targetMode is kept as a
     * plain string.
     */
    record AttitudeHold(
            boolean working,
            boolean masterSwitchHigh,
            String targetMode,
            boolean ignoreYaw,
            boolean hasTargetOrientation,
            Quaternion targetOrientation,
            NavigationInputSource source)
            implements NavigationControllerInputs {
    }

    record AltitudeHold(
            boolean working,
            boolean masterSwitchHigh,
            double targetAltitude,
            boolean capturePending,
            NavigationInputSource source)
            implements NavigationControllerInputs {
    }

    record BodyVelocity(
            boolean working,
            boolean masterSwitchHigh,
            Axis x,
            Axis y,
            Axis z)
            implements NavigationControllerInputs {
    }

    record BodyAngularVelocity(
            boolean working,
            boolean masterSwitchHigh,
            Axis x,
            Axis y,
            Axis z)
            implements NavigationControllerInputs {
    }

    record Distance(
            boolean working,
            boolean masterSwitchHigh,
            boolean hasSensorData,
            boolean insideNoForceRange,
            boolean directionMismatch,
            double distance,
            double distanceRate,
            Vector3 lastBodyForce,
            NavigationInputSource source)
            implements NavigationControllerInputs {
    }

    /**
     * Each rotation axis gets a pair of opposing signals, so pitch, yaw and roll are each split
     * into two directions.
     */
    record MouseFlight(
            boolean working,
            boolean mouseViewLockEnabled,
            int pitchUpSignal,
            int pitchDownSignal,
            int yawLeftSignal,
            int yawRightSignal,
            int rollLeftSignal,
            int rollRightSignal,
            NavigationInputSource source)
            implements NavigationControllerInputs {
    }

    /**
     * Fallback carrying only a reason string; NavigationControllerNode returns one by default when
     * a controller publishes no live inputs.
     */
    record Unknown(String reason) implements NavigationControllerInputs {
    }
}
