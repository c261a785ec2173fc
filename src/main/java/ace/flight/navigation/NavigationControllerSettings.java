/*
 * Defines the settings snapshots controllers publish: one immutable record per controller kind
 * plus Unknown, with shared PD gain records and mode enums. The body velocity and body angular
 * velocity records hold both a configured body-forward facing and a forward-reference snapshot.
 * Whenever that reference is valid, its facing replaces the configured one, both at construction
 * and in withForwardReference. The static withForwardReference helper applies a reference to any
 * settings value, changes only those two kinds, and returns every other kind unchanged.
 */
package ace.flight.navigation;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;

import java.util.Objects;

/**
 * Immutable settings payload for a navigation-controller snapshot.
 */
public interface NavigationControllerSettings {
    record AttitudeHold(
            boolean defaultEnabled,
            AttitudeHoldMode mode,
            BodyForwardFacing bodyForward,
            double kp,
            double kd,
            boolean applyTorqueDirectly)
            implements NavigationControllerSettings {
    }

    record AltitudeHold(
            boolean defaultEnabled,
            AltitudeMode mode,
            double presetAltitude,
            double capturedAltitude,
            boolean hasSetAltitude,
            double kp,
            double kd,
            double holdCurrentCaptureDelaySeconds,
            double presetAltitudeStep,
            boolean applyForceDirectly)
            implements NavigationControllerSettings {
    }

    record BodyVelocity(
            boolean defaultEnabled,
            BodyForwardFacing bodyForward,
            NavigationForwardReferenceSnapshot forwardReference,
            AxisPd x,
            AxisPd y,
            AxisPd z,
            boolean applyForceDirectly)
            implements NavigationControllerSettings {
        /**
         * A valid forward reference wins over the given bodyForward, so a record holding a valid
         * reference always stores that reference's facing. With a reference that is not valid, the
         * caller's facing is kept.
         */
        public BodyVelocity {
            Objects.requireNonNull(bodyForward, "bodyForward");
            Objects.requireNonNull(forwardReference, "forwardReference");
            if (forwardReference.isValid()) {
                bodyForward = forwardReference.facing();
            }
        }

        /**
         * Overload that supplies NavigationForwardReferenceSnapshot.missing(0L) as the reference;
         * the compact constructor still uses its isValid to decide whether bodyForward is
         * replaced.
         */
        public BodyVelocity(
                boolean defaultEnabled,
                BodyForwardFacing bodyForward,
                AxisPd x,
                AxisPd y,
                AxisPd z,
                boolean applyForceDirectly) {
            this(
                    defaultEnabled,
                    bodyForward,
                    NavigationForwardReferenceSnapshot.missing(0L),
                    x,
                    y,
                    z,
                    applyForceDirectly);
        }

        /**
         * Returns a copy with the new reference and leaves gains and flags unchanged. A reference
         * that is not valid keeps the current bodyForward, which may itself have come from an
         * earlier valid reference.
         */
        public BodyVelocity withForwardReference(
                NavigationForwardReferenceSnapshot reference) {
            Objects.requireNonNull(reference, "reference");
            return new BodyVelocity(
                    defaultEnabled,
                    reference.isValid() ? reference.facing() : bodyForward,
                    reference,
                    x,
                    y,
                    z,
                    applyForceDirectly);
        }
    }

    record BodyAngularVelocity(
            boolean defaultEnabled,
            BodyForwardFacing bodyForward,
            NavigationForwardReferenceSnapshot forwardReference,
            AxisPd x,
            AxisPd y,
            AxisPd z,
            boolean applyTorqueDirectly)
            implements NavigationControllerSettings {
        /**
         * Same override rule as BodyVelocity: a valid reference replaces bodyForward.
         */
        public BodyAngularVelocity {
            Objects.requireNonNull(bodyForward, "bodyForward");
            Objects.requireNonNull(forwardReference, "forwardReference");
            if (forwardReference.isValid()) {
                bodyForward = forwardReference.facing();
            }
        }

        /**
         * Supplies the same missing(0L) reference as the BodyVelocity overload.
         */
        public BodyAngularVelocity(
                boolean defaultEnabled,
                BodyForwardFacing bodyForward,
                AxisPd x,
                AxisPd y,
                AxisPd z,
                boolean applyTorqueDirectly) {
            this(
                    defaultEnabled,
                    bodyForward,
                    NavigationForwardReferenceSnapshot.missing(0L),
                    x,
                    y,
                    z,
                    applyTorqueDirectly);
        }

        /**
         * Mirrors BodyVelocity.withForwardReference, carrying applyTorqueDirectly instead of
         * applyForceDirectly.
         */
        public BodyAngularVelocity withForwardReference(
                NavigationForwardReferenceSnapshot reference) {
            Objects.requireNonNull(reference, "reference");
            return new BodyAngularVelocity(
                    defaultEnabled,
                    reference.isValid() ? reference.facing() : bodyForward,
                    reference,
                    x,
                    y,
                    z,
                    applyTorqueDirectly);
        }
    }

    /**
     * Dispatches on the runtime record type, so callers can pass every snapshot through without
     * checking its kind. Settings of any other kind come back as the same instance. Both arguments
     * must be non-null even when the reference ends up unused.
     */
    static NavigationControllerSettings withForwardReference(
            NavigationControllerSettings settings,
            NavigationForwardReferenceSnapshot reference) {
        Objects.requireNonNull(settings, "settings");
        Objects.requireNonNull(reference, "reference");
        if (settings instanceof BodyVelocity bodyVelocity) {
            return bodyVelocity.withForwardReference(reference);
        }
        if (settings instanceof BodyAngularVelocity bodyAngularVelocity) {
            return bodyAngularVelocity.withForwardReference(reference);
        }
        return settings;
    }

    /**
     * The range is given by lowerDistance and upperDistance together with invertedRange, and
     * readings from the linked sensors are combined by aggregationMode.
     */
    record Distance(
            boolean defaultEnabled,
            double kp,
            double kd,
            double lowerDistance,
            double upperDistance,
            boolean invertedRange,
            DistanceAggregationMode aggregationMode,
            int linkedSensorCount,
            int linkedSensorMountCount,
            boolean applyForceDirectly)
            implements NavigationControllerSettings {
    }

    record MouseFlight(
            boolean defaultEnabled,
            BodyForwardFacing bodyForward,
            Pd mousePitch,
            Pd mouseYaw,
            Pd mouseRoll,
            Pd redstonePitch,
            Pd redstoneYaw,
            Pd redstoneRoll,
            double maxPitchVelocity,
            double maxYawVelocity,
            double maxRollVelocity,
            double redstoneMaxPitchVelocity,
            double redstoneMaxYawVelocity,
            double redstoneMaxRollVelocity,
            boolean syncRedstoneMaxAngularVelocity,
            double maxPitchAcceleration,
            double maxYawAcceleration,
            double maxRollAcceleration,
            double maxBankDegrees,
            double aggressiveTurnDegrees,
            double maxAimAngleDegrees,
            double noseCrosshairDistance,
            double sableCameraCenterYOffset,
            double mouseTargetYOffset)
            implements NavigationControllerSettings {
    }

    /**
     * Gains without limits, used by MouseFlight for both the mouse-driven and the redstone-driven
     * pitch, yaw and roll.
     */
    record Pd(double kp, double kd) {
    }

    /**
     * PD gains with separate output limits for the positive and negative direction of one axis,
     * used for x, y and z in both body velocity records.
     */
    record AxisPd(double kp, double kd, double positiveLimit, double negativeLimit) {
    }

    enum AltitudeMode {
        HOLD_CURRENT,
        HOLD_PRESET,
        MINIMUM_ALTITUDE
    }

    enum DistanceAggregationMode {
        AVERAGE,
        MAXIMUM,
        MINIMUM
    }

    /**
     * Settings value with no data beyond a reason string; withForwardReference returns it
     * unchanged.
     */
    record Unknown(String reason) implements NavigationControllerSettings {
    }
}
