/*
 * Computes fixed-wing guidance: speed-dependent bank and climb envelopes, coordinated-turn radii,
 * roll-in times, pitch-compensated nose directions, and steering targets toward a waypoint or
 * around an orbit centre. Settings is an immutable record that most of the static methods read;
 * its shorter constructors fill in defaults, and its with* methods copy it with one part replaced,
 * so every copy is validated again. Bank limits flow from bankLimitRadians through
 * maneuverBankRadians into turnRadius, rollSeconds and the orbit feed-forward, while climb limits
 * feed toward and the flight-path feedback. orbit turns the circle into a look-ahead waypoint for
 * toward, which uses steer for the heading change. Vector arguments are copied before they are
 * changed.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;

import org.joml.Vector3d;

/**
 * Holds only static functions and nested records, and the private constructor keeps it from being
 * instantiated.
 */
public final class FixedWingGuidance {
    private FixedWingGuidance() {
    }

    /**
     * Aircraft-specific inputs for fixed-wing guidance.
     */
    public record Settings(FixedWingPerformance.Estimate performance,
                           double gravity,
                           double bankDegrees,
                           double climbDegrees,
                           int takeoffHeight,
                           int approachHeight,
                           int glideDegrees,
                           int stabilizationDistance,
                           FixedWingManeuverModel.Estimate maneuverModel,
                           FixedWingManeuverEnvelope.Limits maneuver,
                           CreativeOrbitGuidance.Limits directOrbit,
                           double minimumTurnRadius,
                           int landingPitchDegrees,
                           FixedWingStoppingDistance.Estimate stopping,
                           FixedWingExecutionBudget.Limits execution,
                           FixedWingAxialBudget.Limits axial,
                           FixedWingAxialDemand demand,
                           FixedWingPitchTrim.Bias pitchTrim) {
        /**
         * Each shorter overload below passes its arguments on and supplies a default for the next
         * missing component, so every chain ends in the canonical constructor and its checks. This
         * one fills pitchTrim with Bias.UNAVAILABLE.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius,
                        int landingPitchDegrees,
                        FixedWingStoppingDistance.Estimate stopping,
                        FixedWingExecutionBudget.Limits execution,
                        FixedWingAxialBudget.Limits axial,
                        FixedWingAxialDemand demand) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees, stopping, execution, axial, demand,
                    FixedWingPitchTrim.Bias.UNAVAILABLE);
        }

        /**
         * Leaves demand null. With no demand, rollSeconds skips the bank-trajectory time floor,
         * flightPathFeedback skips its trim branch, and withAxial never substitutes a zero budget.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius,
                        int landingPitchDegrees,
                        FixedWingStoppingDistance.Estimate stopping,
                        FixedWingExecutionBudget.Limits execution,
                        FixedWingAxialBudget.Limits axial) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees, stopping, execution, axial, null);
        }

        /**
         * Defaults axial to FixedWingAxialBudget.Limits.UNAVAILABLE.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius,
                        int landingPitchDegrees,
                        FixedWingStoppingDistance.Estimate stopping,
                        FixedWingExecutionBudget.Limits execution) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees, stopping, execution,
                    FixedWingAxialBudget.Limits.UNAVAILABLE);
        }

        /**
         * Defaults execution to UNAVAILABLE. The bank helpers and rollSeconds call into execution
         * whenever directOrbit is null, so this component is expected to be non-null.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius,
                        int landingPitchDegrees,
                        FixedWingStoppingDistance.Estimate stopping) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees, stopping,
                    FixedWingExecutionBudget.Limits.UNAVAILABLE);
        }

        /**
         * Defaults stopping to the unavailable estimate.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius,
                        int landingPitchDegrees) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees,
                    FixedWingStoppingDistance.Estimate.unavailable());
        }

        /**
         * Defaults the landing pitch to FixedWingLandingPitch.DEFAULT, which the canonical
         * constructor still validates.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit,
                        double minimumTurnRadius) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, FixedWingLandingPitch.DEFAULT.degrees());
        }

        /**
         * Defaults the minimum turn radius to 10, which is inside the accepted 0.01 to 1,000,000
         * range. In this class it is read only by turnRadius, and only when directOrbit is set.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver,
                        CreativeOrbitGuidance.Limits directOrbit) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit, 10.0D);
        }

        /**
         * Leaves directOrbit null, which selects the bank-limited paths. In that mode turnRadius
         * derives the radius from speed and bank, the execution budget picks the bank, and orbit
         * turn rates are capped.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance,
                        FixedWingManeuverModel.Estimate maneuverModel,
                        FixedWingManeuverEnvelope.Limits maneuver) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, null);
        }

        /**
         * Supplies the unavailable maneuver model and the DEFAULT maneuver envelope limits.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees,
                        int stabilizationDistance) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance,
                    FixedWingManeuverModel.Estimate.unavailable(),
                    FixedWingManeuverEnvelope.Limits.DEFAULT);
        }

        /**
         * Defaults the stabilization distance to 0, which must still pass
         * FixedWingApproachDistance.valid.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight,
                        int glideDegrees) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, 0);
        }

        /**
         * Defaults the glide angle to FixedWingGlideAngle.DEFAULT.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees,
                        int takeoffHeight,
                        int approachHeight) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    FixedWingGlideAngle.DEFAULT.degrees());
        }

        /**
         * Defaults both the takeoff height and the approach height to 0.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees,
                        double climbDegrees) {
            this(performance, gravity, bankDegrees, climbDegrees, 0, 0);
        }

        /**
         * Defaults the climb target to 25 degrees, which is inside the 0 to 60 range the canonical
         * constructor accepts.
         */
        public Settings(FixedWingPerformance.Estimate performance,
                        double gravity,
                        double bankDegrees) {
            this(performance, gravity, bankDegrees, 25.0D);
        }

        /**
         * Runs for every construction path, including each with* copy, and rejects bad values with
         * an IllegalArgumentException whose message is a fixed code. Gravity, bankDegrees and the
         * object components are not checked here; a negative bank is instead clamped to zero in
         * bankLimitRadians.
         */
        public Settings {
            if (!FixedWingLandingPitch.valid(landingPitchDegrees)) {
                throw new IllegalArgumentException("invalid_fixed_wing_landing_pitch");
            }
            // The minimum turn radius must be finite and lie between 0.01 and 1,000,000 inclusive.
            // NaN and infinities fail the isFinite test before the range comparisons run.
            if (!Double.isFinite(minimumTurnRadius) || minimumTurnRadius < 0.01D
                    || minimumTurnRadius > 1_000_000.0D) {
                throw new IllegalArgumentException("invalid_fixed_wing_minimum_turn_radius");
            }
            if (!FixedWingApproachDistance.valid(stabilizationDistance)) {
                throw new IllegalArgumentException("invalid_fixed_wing_stabilization_distance");
            }
            if (!FixedWingGlideAngle.valid(glideDegrees)) {
                throw new IllegalArgumentException("invalid_fixed_wing_glide_angle");
            }
            if (!FixedWingFlightHeights.valid(takeoffHeight)
                    || !FixedWingFlightHeights.valid(approachHeight)) {
                throw new IllegalArgumentException("invalid_fixed_wing_flight_height");
            }
            // Climb must be finite and lie between 0 and 60 degrees. A value of 0 makes
            // climbLimitRadians return 0 at any speed.
            if (!Double.isFinite(climbDegrees) || climbDegrees < 0.0D || climbDegrees > 60.0D) {
                throw new IllegalArgumentException("invalid_fixed_wing_climb_angle");
            }
        }

        /**
         * Each with* method rebuilds the record through the canonical constructor. An invalid
         * replacement therefore throws instead of producing a bad copy, and the original record is
         * left unchanged.
         */
        public Settings withPitchTrim(FixedWingPitchTrim.Bias next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, execution,
                    axial, demand, next);
        }

        public Settings withDemand(FixedWingAxialDemand next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, execution,
                    axial, next, pitchTrim);
        }

        /**
         * Applies when the aircraft has an axial demand and currently holds an available axial
         * budget. In that case an unavailable replacement is swapped for an available budget with
         * both values at 0.0 and braking status sample_unavailable, so the copy keeps reporting an
         * available budget. Without a demand, or when the current budget was already unavailable,
         * next is used as given.
         */
        public Settings withAxial(FixedWingAxialBudget.Limits next) {
            FixedWingAxialBudget.Limits safe = next;
            if (demand != null && axial.available() && !next.available()) {
                safe = new FixedWingAxialBudget.Limits(true, 0.0D, 0.0D)
                        .withBrakingStatus("sample_unavailable");
            }
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, execution,
                    safe, demand, pitchTrim);
        }

        public Settings withExecution(FixedWingExecutionBudget.Limits next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, next, axial,
                    demand, pitchTrim);
        }

        public Settings withStopping(FixedWingStoppingDistance.Estimate next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, next, execution, axial,
                    demand, pitchTrim);
        }

        public Settings withLandingPitchDegrees(int next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, next, stopping, execution, axial, demand,
                    pitchTrim);
        }

        public Settings withMinimumTurnRadius(double next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, next, landingPitchDegrees, stopping, execution, axial, demand,
                    pitchTrim);
        }

        public Settings withDirectOrbit(CreativeOrbitGuidance.Limits next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, maneuver,
                    next, minimumTurnRadius, landingPitchDegrees, stopping, execution, axial, demand,
                    pitchTrim);
        }

        public Settings withManeuverModel(FixedWingManeuverModel.Estimate next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, next, maneuver,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, execution, axial,
                    demand, pitchTrim);
        }

        /**
         * Package-private, like withLimits, so only code in this package can reshape the maneuver
         * envelope.
         */
        Settings withManeuver(FixedWingManeuverEnvelope.Limits next) {
            return new Settings(performance, gravity, bankDegrees, climbDegrees, takeoffHeight,
                    approachHeight, glideDegrees, stabilizationDistance, maneuverModel, next,
                    directOrbit, minimumTurnRadius, landingPitchDegrees, stopping, execution, axial,
                    demand, pitchTrim);
        }

        /**
         * Replaces bank and climb together. The new climb goes through the 0 to 60 degree check;
         * the new bank does not.
         */
        Settings withLimits(double nextBankDegrees, double nextClimbDegrees) {
            return new Settings(performance, gravity, nextBankDegrees, nextClimbDegrees,
                    takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                    maneuverModel, maneuver, directOrbit, minimumTurnRadius, landingPitchDegrees,
                    stopping, execution, axial, demand, pitchTrim);
        }
    }

    public static double climbLimitRadians(Settings settings, double forwardSpeed) {
        // The blend starts at V1 and ends at 1.05 times VR, with the span floored at 0.1 so equal
        // or inverted speeds cannot divide by zero. For example, V1 20 and VR 30 give a span of
        // 11.5, so a speed of 25.75 yields fraction 0.5.
        double span = Math.max(0.1D, settings.performance().vr() * 1.05D - settings.performance().v1());
        double fraction = Math.max(0.0D, Math.min(1.0D,
                (forwardSpeed - settings.performance().v1()) / span));
        // The smoothstep 3f^2 - 2f^3 keeps the result continuous, with zero slope at both ends.
        // Fraction 0.5 maps to 0.5, so the example gives half the configured climb; speeds at or
        // below V1 give 0, and speeds at or above 31.5 give all of it.
        double curve = fraction * fraction * (3.0D - 2.0D * fraction);
        // Climb is a smooth blend toward the configured target between V1 and just past VR.
        return Math.toRadians(settings.climbDegrees()) * curve;
    }

    /** Direction is a unit vector including pitch; speed is the target speed. */
    public record Target(Vector3d direction, double speed, double radius, boolean radiusLimited) {
    }

    /** Coordinated-turn radius for the configured bank at the supplied horizontal speed. */
    public static double turnRadius(Settings settings, double speed) {
        if (settings.directOrbit() != null) {
            // The direct command owns bank feedback; only the configured minimum radius applies.
            return settings.minimumTurnRadius();
        }
        // Uses r = v^2 / (g tan(bank) efficiency). For example, speed 30, gravity 9.81, a 30
        // degree bank and efficiency 1 give 900 / 5.66, about 159. The denominator is floored at
        // 0.01, so a zero bank returns v^2 * 100 rather than infinity.
        double bankRadians = maneuverBankRadians(settings, speed);
        double radius = speed * speed / Math.max(0.01D, settings.gravity()
                * Math.tan(bankRadians) * settings.maneuver().efficiency());
        return radius;
    }

    /**
     * The requested radius wins only when it is larger than the achievable one; a request of 50
     * against a 159 turn radius yields 159. Under direct orbit the floor is 0.01 rather than
     * minimumTurnRadius, so nearly any positive request passes through unchanged.
     */
    static double orbitRadius(Settings settings, double speed, double requestedRadius) {
        return Math.max(requestedRadius, settings.directOrbit() != null
                ? 0.01D
                : turnRadius(settings, speed));
    }

    /**
     * Autopilot bank envelope: the configured bank, capped by the lift margin at the supplied
     * speed (1.2 * (V1 / speed)^2) and then shaped by the maneuver envelope.
     */
    public static double bankLimitRadians(Settings settings, double speed) {
        // liftNeeded is 1.2 times the squared ratio of V1 to speed, capped at 1, and acos turns it
        // into the bank whose cosine equals it. For example, V1 20 at speed 40 gives 0.3, or about
        // 72.5 degrees. At or below about 1.095 times V1 the value reaches 1 and the limit is 0.
        // Speed is floored at 0.1.
        double liftNeeded = Math.min(1.0D, 1.2D * Math.pow(settings.performance().v1()
                / Math.max(0.1D, speed), 2.0D));
        double aerodynamicLimit = Math.acos(liftNeeded);
        // A negative configured bank is clamped to zero before taking the minimum. The value
        // handed to FixedWingManeuverEnvelope.bankAtSpeed therefore lies between 0 and 90 degrees.
        double configured = Math.toRadians(Math.max(0.0D, settings.bankDegrees()));
        double supplied = Math.min(configured, aerodynamicLimit);
        return FixedWingManeuverEnvelope.bankAtSpeed(settings, speed, supplied);
    }

    /**
     * Gives the distance flown while rolling from wings level to the maneuver bank. A negative
     * speed counts as 0, and the speed is multiplied by the time rollSeconds predicts.
     */
    public static double rollDistance(Settings settings, double speed) {
        return Math.max(0.0D, speed) * rollSeconds(settings, speed, 0.0D,
                maneuverBankRadians(settings, speed));
    }

    /**
     * Shares the bank envelope with referenceBankLimitRadians; the two differ only in asking the
     * execution budget for goalBank or safetyBank. The result feeds turnRadius, rollDistance,
     * rollSeconds, and the cap and clamp in the orbit feed-forward.
     */
    static double maneuverBankRadians(Settings settings, double speed) {
        double envelope = bankLimitRadians(settings, speed);
        // Direct orbit control uses the full envelope; otherwise the execution budget picks the goal bank.
        return settings.directOrbit() != null ? envelope
                : settings.execution().goalBank(envelope);
    }

    /**
     * Works like maneuverBankRadians but takes the execution budget's safetyBank of the envelope,
     * and is likewise bypassed under direct orbit.
     */
    static double referenceBankLimitRadians(Settings settings, double speed) {
        double envelope = bankLimitRadians(settings, speed);
        return settings.directOrbit() != null ? envelope
                : settings.execution().safetyBank(envelope);
    }

    /**
     * Predict how long a roll-in requires. This is a nonlinear envelope model for
     * deciding where a turn should start.
     */
    static double rollSeconds(Settings settings, double speed,
                              double fromBankRadians, double toBankRadians) {
        // When the execution budget applies, the target bank is first clamped to plus or minus the
        // goal bank. A request beyond what the budget will fly is then timed only up to that goal.
        if (settings.execution().available() && settings.directOrbit() == null) {
            double goal = maneuverBankRadians(settings, speed);
            toBankRadians = Math.max(-goal, Math.min(goal, toBankRadians));
        }
        // A change under half a degree needs no roll, so the method returns 0 before consulting
        // any model.
        double delta = Math.abs(toBankRadians - fromBankRadians);
        if (delta < Math.toRadians(0.5D)) {
            return 0.0D;
        }
        // The calibrated time grows with the square root of the bank change over the calibration
        // bank, which is floored at 5 degrees. For example, a 2 second calibration over 30 degrees
        // gives 2 * sqrt(0.5), about 1.41 seconds, for a 15 degree change.
        double span = Math.max(Math.toRadians(5.0D), settings.maneuver().bankRadians());
        double calibrated = settings.maneuver().rollSeconds() * Math.sqrt(delta / span);
        // The learned model is used only when ready, with speed floored at 1; otherwise it
        // contributes 0.
        double predicted = settings.maneuverModel().ready()
                ? settings.maneuverModel().rollTime(Math.max(1.0D, speed), delta) : 0.0D;
        // The execution budget's own roll time counts only when there is no direct orbit.
        double mechanical = settings.directOrbit() != null ? 0.0D
                : settings.execution().rollSeconds(delta);
        // The floor applies only with a demand, no direct orbit, an available budget and a
        // positive roll acceleration. A zero or negative acceleration leaves the mechanical time
        // as it was.
        if (settings.demand() != null && settings.directOrbit() == null
                && settings.execution().available()
                && settings.execution().rollAcceleration() > 0.0D) {
            // Allow five time constants of the bounded bank trajectory.
            mechanical = Math.max(mechanical, 5.0D / BoundedBankTrajectory.frequency(
                    settings.execution().rollAcceleration()));
        }
        // Returns the slowest of the three estimates, so a turn is planned to start early enough
        // for whichever model is most pessimistic.
        return Math.max(Math.max(predicted, calibrated), mechanical);
    }

    /** Signed shortest heading error from forward to desired around world Y. */
    public static double headingError(Vector3d forward, Vector3d desired) {
        // Uses only the X and Z components, so pitch is ignored and no normalisation is needed,
        // because atan2 depends only on the ratio. Forward +X and desired +Z give atan2(-1, 0) =
        // -90 degrees. Rotating forward by the result with rotateY turns it onto desired, the same
        // sign convention steer uses.
        return Math.atan2(forward.z * desired.x - forward.x * desired.z,
                forward.x * desired.x + forward.z * desired.z);
    }

    public static Vector3d flightPathFeedback(Settings settings,
                                              Vector3d desiredDirection,
                                              Vector3d forward,
                                              Vector3d velocity,
                                              double actualForwardSpeed) {
        // The public form uses a 12 degree descent limit.
        return flightPathFeedback(settings, desiredDirection, forward, velocity, actualForwardSpeed,
                12.0D);
    }

    static Vector3d flightPathFeedback(Settings settings,
                                       Vector3d desiredDirection,
                                       Vector3d forward,
                                       Vector3d velocity,
                                       double actualForwardSpeed,
                                       double minimumDescentDegrees) {
        // Lets the angle-of-attack estimate go down to -8 degrees and uses the smoothly blended
        // climb limit.
        return flightPathFeedback(settings, desiredDirection, forward, velocity, actualForwardSpeed,
                minimumDescentDegrees,
                climbLimitRadians(settings, actualForwardSpeed),
                -Math.toRadians(8.0D));
    }

    static Vector3d takeoffFlightPathFeedback(Settings settings,
                                              Vector3d desiredDirection,
                                              Vector3d forward,
                                              Vector3d velocity,
                                              double actualForwardSpeed) {
        // Takeoff keeps the angle-of-attack compensation at or above 0 and uses the takeoff climb
        // limit, which is already complete at VR.
        return flightPathFeedback(settings, desiredDirection, forward, velocity, actualForwardSpeed,
                12.0D,
                takeoffClimbLimitRadians(settings, actualForwardSpeed), 0.0D);
    }

    /**
     * The 1e-6 tolerance lets a speed equal to VR pass despite rounding. Below VR the blend
     * applies, so with V1 20 and VR 30 a speed of 29.9 gets about 95 percent of the climb, while
     * 30 gets all of it.
     */
    static double takeoffClimbLimitRadians(Settings settings, double actualForwardSpeed) {
        // From VR onward the full configured climb applies; below it, the blended envelope.
        return actualForwardSpeed + 1.0E-6D >= settings.performance().vr()
                ? Math.toRadians(settings.climbDegrees())
                : climbLimitRadians(settings, actualForwardSpeed);
    }

    private static Vector3d flightPathFeedback(Settings settings,
                                               Vector3d desiredDirection,
                                               Vector3d forward,
                                               Vector3d velocity,
                                               double actualForwardSpeed,
                                               double minimumDescentDegrees,
                                               double climbLimitRadians,
                                               double minimumFlightPathCompensation) {
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // Sideslip is the heading error from the body's forward axis to the velocity track and is
        // ignored below 1 unit of horizontal speed. The nose is then turned away from the desired
        // direction by the opposite of that error, limited to 15 degrees either way.
        double sideslip = horizontal > 1.0D ? headingError(forward, velocity) : 0.0D;
        // Cross-wind cancellation needs a small body-to-air-mass angle, but unbounded slip is drag.
        Vector3d noseDirection = new Vector3d(desiredDirection).rotateY(
                -Math.max(-Math.toRadians(15.0D), Math.min(Math.toRadians(15.0D), sideslip)));
        // Desired pitch is recovered from the y component, clamped into [-1, 1] so that a slightly
        // over-long vector cannot make asin return NaN.
        double desiredPitch = Math.asin(Math.max(-1.0D, Math.min(1.0D, desiredDirection.y)));
        // Estimate the angle of attack from body pitch minus flight-path angle, within a hard bound.
        double velocityPitch = Math.atan2(velocity.y,
                Math.max(1.0D, horizontal));
        // The velocityPitch above floors its horizontal term at 1, so very slow or near-vertical
        // motion cannot produce an extreme flight-path angle. The difference between body pitch
        // and velocity pitch is kept between the caller's floor and 8 degrees.
        double bodyPitch = Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
        double safeAngleOfAttack = Math.max(minimumFlightPathCompensation,
                Math.min(Math.toRadians(8.0D), bodyPitch - velocityPitch));
        // Only the non-takeoff paths, whose floor is negative, replace the measured estimate, and
        // only with a demand and no direct orbit. A held pitch trim then gives trim plus a quarter
        // of the pitch error, with the error limited to 3 degrees; trim 2 and error 10 give 2.75
        // degrees. Without a held trim the compensation is 0.
        if (minimumFlightPathCompensation < 0.0D && settings.demand() != null
                && settings.directOrbit() == null) {
            double error = Math.max(-Math.toRadians(3.0D),
                    Math.min(Math.toRadians(3.0D), desiredPitch - velocityPitch));
            double target = settings.pitchTrim().held()
                    ? settings.pitchTrim().radians() + error * 0.25D : 0.0D;
            safeAngleOfAttack = settings.pitchTrim().held()
                    ? Math.max(minimumFlightPathCompensation,
                    Math.min(Math.toRadians(8.0D), target)) : 0.0D;
        }
        // Lift-off progress runs linearly from 0 at V1 to 1 at VR, with the denominator floored at
        // 0.1.
        double liftoff = Math.max(0.0D, Math.min(1.0D,
                (actualForwardSpeed - settings.performance().v1())
                        / Math.max(0.1D, settings.performance().vr() - settings.performance().v1())));
        // Allows up to 8 extra degrees of nose-up on top of the climb limit as lift-off completes.
        double maximumPitch = climbLimitRadians + Math.toRadians(8.0D) * liftoff;
        // minimumPitch holds the commanded pitch: desired pitch plus the compensation, capped at
        // maximumPitch and kept no lower than minus the descent limit. For example, -20 degrees
        // desired with 3 degrees of compensation and a 12 degree limit gives -12.
        double minimumPitch = Math.max(-Math.toRadians(minimumDescentDegrees),
                Math.min(maximumPitch, desiredPitch + safeAngleOfAttack));
        // The horizontal part is flattened and renormalised, falling back to +X if the desired
        // direction was vertical. It is then scaled by cos(pitch) with y set to sin(pitch), so the
        // result is a unit vector.
        noseDirection.y = 0.0D;
        if (noseDirection.lengthSquared() < 1.0e-12D) {
            noseDirection.set(1.0D, 0.0D, 0.0D);
        }
        noseDirection.normalize().mul(Math.cos(minimumPitch));
        noseDirection.y = Math.sin(minimumPitch);
        return noseDirection;
    }

    /**
     * Rotate the forward direction toward desired, but never exceed maximumAngle.
     * This gives smooth, physical turns without vector-lerp shortcuts.
     */
    public static Vector3d steer(Vector3d forward, Vector3d desired, double maximumAngle) {
        // Works in the horizontal plane. Forward is flattened, with -Z as the fallback when it
        // points straight up or down, and a vertical desired direction falls back to the flattened
        // forward, giving an angle of 0.
        Vector3d flat = new Vector3d(forward);
        flat.y = 0.0D;
        if (flat.lengthSquared() < 1.0e-12D) {
            flat.set(0.0D, 0.0D, -1.0D);
        } else {
            flat.normalize();
        }
        Vector3d desiredFlat = new Vector3d(desired);
        desiredFlat.y = 0.0D;
        if (desiredFlat.lengthSquared() < 1.0e-12D) {
            desiredFlat.set(flat);
        } else {
            desiredFlat.normalize();
        }
        // The Y component of the cross product and the dot product give the signed angle from flat
        // to desiredFlat, the same value headingError returns.
        double signedAngle = Math.atan2(new Vector3d(flat).cross(desiredFlat).y,
                flat.dot(desiredFlat));
        // Clamping gives at most maximumAngle of turn; for example, a 90 degree error with a 30
        // degree limit rotates forward by 30 degrees. The result is a horizontal unit vector with
        // y = 0.
        double limited = Math.max(-maximumAngle, Math.min(maximumAngle, signedAngle));
        return flat.rotateY(limited);
    }

    public static Target toward(Settings settings,
                                Vector3d position,
                                Vector3d forward,
                                Vector3d waypoint,
                                double desiredForwardSpeed,
                                double actualForwardSpeed) {
        Vector3d delta = new Vector3d(waypoint).sub(position);

        // Turn at most 30 degrees toward the waypoint per call.
        Vector3d horizontal = steer(forward, delta, Math.toRadians(30.0D));

        double horizontalDistance = Math.hypot(delta.x, delta.z);
        double maximumClimb = climbLimitRadians(settings, actualForwardSpeed);
        // Look ahead a few seconds so short legs do not command steep pitch.
        final double LOOKAHEAD_SECONDS = 3.0D;
        // Uses the larger of the real horizontal distance and three seconds of flight at the
        // desired speed. At speed 30, a waypoint 20 ahead and 10 up gives atan2(10, 90), about 6.3
        // degrees, instead of 26.6.
        double pitch = Math.atan2(delta.y, Math.max(horizontalDistance,
                desiredForwardSpeed * LOOKAHEAD_SECONDS));

        double liftoff = Math.max(0.0D, Math.min(1.0D,
                (actualForwardSpeed - settings.performance().v1()) / Math.max(
                        0.1D, settings.performance().vr() - settings.performance().v1())));
        // The pitch is held between 12 degrees nose-down and the speed-blended climb limit, so at
        // or below V1 it can only be level or descending.
        pitch = Math.max(Math.toRadians(-12.0D), Math.min(maximumClimb, pitch));
        // Because steer returns a horizontal unit vector, scaling by cos and setting y to sin
        // yields a unit direction at that pitch.
        horizontal.mul(Math.cos(pitch));
        horizontal.y = Math.sin(pitch);
        // The radius is computed at the desired speed rather than the actual one, and this path
        // never reports a limited radius.
        double radius = turnRadius(settings, desiredForwardSpeed);
        return new Target(horizontal, desiredForwardSpeed, radius, false);
    }

    /**
     * Carries the turn rate about world Y and the bank meant to produce it; orbitFeedForward
     * derives the bank from the rate.
     */
    public record OrbitFeedForward(double turnRateWorldY, double bankRadians) {
        /**
         * Zero turn rate and zero bank, returned whenever no feed-forward applies.
         */
        public static final OrbitFeedForward NONE = new OrbitFeedForward(0.0D, 0.0D);
    }

    /** Velocity component along the orbit tangent, positive in the requested direction. */
    public static double orbitTangentSpeed(Vector3d position,
                                           Vector3d velocity,
                                           Vector3d center,
                                           boolean clockwise) {
        // Works in the horizontal plane. The unit radial crossed with +Y gives (-z, 0, x), the
        // direction treated as clockwise, so a radial of +X gives a tangent of +Z. At the centre
        // there is no tangent, and 0 is returned.
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0D;
        double length = radial.length();
        if (length < 1.0e-8D) return 0.0D;
        Vector3d clockwiseTangent = radial.div(length).cross(new Vector3d(0.0D, 1.0D, 0.0D));
        // Counter-clockwise flips the sign, so motion the wrong way round the orbit comes out
        // negative.
        return velocity.dot(clockwiseTangent) * (clockwise ? 1.0D : -1.0D);
    }

    /**
     * Coordinated orbit feed-forward. Capture uses the unit tangent plus a gate-limited radial
     * correction; outside the alignment window no feed-forward is given unless capturing while moving.
     */
    public static OrbitFeedForward orbitFeedForward(Settings settings,
                                                    Vector3d position,
                                                    Vector3d forward,
                                                    Vector3d velocity,
                                                    Vector3d center,
                                                    double radius,
                                                    boolean clockwise) {
        // The public form never blends with momentum, so a misaligned aircraft gets no
        // feed-forward.
        return orbitFeedForward(settings, position, forward, velocity, center, radius, clockwise,
                false);
    }

    static OrbitFeedForward orbitFeedForward(Settings settings,
                                             Vector3d position,
                                             Vector3d forward,
                                             Vector3d velocity,
                                             Vector3d center,
                                             double radius,
                                             boolean clockwise,
                                             boolean blendTangentWithMomentum) {
        Vector3d fromCenter = new Vector3d(position).sub(center);
        fromCenter.y = 0.0D;
        double centerDistance = fromCenter.length();
        double speed = Math.hypot(velocity.x, velocity.z);
        // No feed-forward is given at the centre, below 1 unit of horizontal speed, or for a
        // non-positive radius. The speed check also keeps the later division by speed away from
        // zero.
        if (centerDistance < 1.0e-8D || speed < 1.0D || radius <= 0.0D) {
            return OrbitFeedForward.NONE;
        }
        fromCenter.div(centerDistance);
        double direction = clockwise ? 1.0D : -1.0D;
        // The tangent is the unit radial crossed with +Y, reversed for counter-clockwise, matching
        // orbitTangentSpeed.
        Vector3d tangent = new Vector3d(fromCenter)
                .cross(new Vector3d(0.0D, 1.0D, 0.0D))
                .mul(direction);
        // The capture width is half the radius, but at least 1. The radius error is measured in
        // widths and clamped to 1.5 either way.
        double captureWidth = Math.max(1.0D, radius * 0.5D);
        double rawError = (radius - centerDistance) / captureWidth;
        double radialTerm = Math.max(-1.5D, Math.min(1.5D, rawError));
        // The desired heading is the tangent plus radialTerm unit radials, so it leans outward
        // inside the circle and inward outside it. For example, radius 100 at distance 150 gives
        // width 50, error -1, and a heading 45 degrees in from the tangent.
        Vector3d desired = new Vector3d(tangent)
                .fma(radialTerm, fromCenter)
                .normalize();
        double orientationError = Math.abs(headingError(forward, desired));
        // Alignment is 1 within 15 degrees of the desired heading, 0 at 30 degrees or more, and
        // smoothed in between; 22.5 degrees gives 0.5, which smoothstep keeps at 0.5.
        double alignment = Math.max(0.0D, Math.min(1.0D,
                (Math.toRadians(30.0D) - orientationError) / Math.toRadians(15.0D)));
        alignment = alignment * alignment * (3.0D - 2.0D * alignment);
        if (alignment == 0.0D && !blendTangentWithMomentum) {
            return OrbitFeedForward.NONE;
        }
        double tangentBlend = alignment;
        // In momentum mode with positive tangential velocity, the tangent term uses its own
        // window: full within 60 degrees of the tangent and zero from 90 degrees. Otherwise
        // tangentBlend stays equal to alignment.
        if (blendTangentWithMomentum && velocity.dot(tangent) > 0.0D) {
            // When already moving along the tangent, use a wider 90-degree alignment window.
            double inheritedSpinError = Math.abs(headingError(forward, tangent));
            double inheritedAlignment = Math.max(0.0D, Math.min(1.0D,
                    (Math.toRadians(90.0D) - inheritedSpinError) / Math.toRadians(30.0D)));
            tangentBlend = inheritedAlignment * inheritedAlignment
                    * (3.0D - 2.0D * inheritedAlignment);
        }
        // Up to sign, this is the time derivative of atan(rawError), the angle the desired heading
        // makes with the tangent, so it follows how fast that angle moves as the aircraft travels
        // radially. Once the error saturates at 1.5 the angle is fixed, and the term is 0.
        double radialRate = Math.abs(rawError) < 1.5D
                ? velocity.dot(fromCenter) / (captureWidth * (1.0D + radialTerm * radialTerm)) : 0.0D;
        // The orbit angular rate, tangential speed over distance, is scaled by the tangent blend,
        // and the radial rate is scaled by alignment. The sum is negated for clockwise; 30 along
        // the tangent at distance 150 gives 0.2 before blending and the cap.
        double turnRateWorldY = -direction * (velocity.dot(tangent) / centerDistance * tangentBlend
                + radialRate * alignment);
        // The cap is the coordinated turn rate at the maneuver bank, g tan(bank) efficiency /
        // speed. For example, gravity 9.81, 30 degrees, efficiency 1 and speed 30 give about
        // 0.189.
        double correctionLimit = settings.gravity() * Math.tan(maneuverBankRadians(settings, speed))
                * settings.maneuver().efficiency() / speed;
        // Direct orbit control is not limited to the maneuver turn rate.
        if (settings.directOrbit() == null) {
            turnRateWorldY = Math.max(-correctionLimit,
                    Math.min(correctionLimit, turnRateWorldY));
        }
        // An exactly zero rate, such as from zero blends, returns the shared NONE value.
        if (turnRateWorldY == 0.0D) {
            return OrbitFeedForward.NONE;
        }
        // The bank follows tan(bank) = speed * rate / g with gravity floored at 0.01, negated so a
        // positive rate gives a negative bank, then clamped to the maneuver bank. The 0.189
        // example gives about -30 degrees. Under direct orbit the rate is uncapped, but the bank
        // is still clamped.
        double bankRadians = -Math.atan2(speed * turnRateWorldY,
                Math.max(0.01D, settings.gravity()));
        double bankLimit = maneuverBankRadians(settings, speed);
        return new OrbitFeedForward(turnRateWorldY,
                Math.max(-bankLimit, Math.min(bankLimit, bankRadians)));
    }

    /**
     * Enter a circle around center at the center's altitude and then maintain it. If the requested
     * radius is closer than the aircraft's coordinated-turn radius, stop shrinking at that minimum
     * and report that the radius could not be produced.
     */
    public static Target orbit(Settings settings,
                               Vector3d position,
                               Vector3d forward,
                               Vector3d center,
                               double requestedRadius,
                               boolean clockwise,
                               double desiredForwardSpeed,
                               double actualForwardSpeed) {
        // The radius used is never below the achievable turn radius at the desired speed, and
        // effectiveRadius carries that value into the radial error and the look-ahead.
        double turnRadius = orbitRadius(settings, desiredForwardSpeed, requestedRadius);
        double effectiveRadius = turnRadius;
        Vector3d fromCenter = new Vector3d(position).sub(center);
        fromCenter.y = 0.0D;
        double horizontalDistance = fromCenter.length();
        // Directly over the centre there is no radial direction, so the forward heading stands in;
        // horizontalDistance stays near 0, making the radial error about the full radius. A
        // remaining vector shorter than 1e-4, including a flattened vertical forward, falls back
        // to +X.
        if (horizontalDistance < 1.0e-8D) {
            fromCenter.set(forward);
            fromCenter.y = 0.0D;
        }
        if (fromCenter.lengthSquared() < 1.0e-8D) {
            fromCenter.set(1.0D, 0.0D, 0.0D);
        } else {
            fromCenter.normalize();
        }

        // Uses the same tangent as orbitFeedForward: the unit radial crossed with +Y, reversed for
        // counter-clockwise.
        Vector3d tangent = new Vector3d(fromCenter).cross(new Vector3d(0.0D, 1.0D, 0.0D));
        if (!clockwise) {
            tangent.negate();
        }
        // The radial blend uses the same half-radius capture width and 1.5 clamp as
        // orbitFeedForward, so both methods chase the same heading.
        double radialError = effectiveRadius - horizontalDistance;
        double radialBlend = Math.max(-1.5D, Math.min(1.5D,
                radialError / Math.max(1.0D, effectiveRadius * 0.5D)));
        Vector3d desiredHeading = tangent.fma(radialBlend, fromCenter).normalize();
        // The waypoint lies along that heading at half the radius or three seconds of flight,
        // whichever is farther, and at the centre's altitude. For example, radius 159 at speed 30
        // gives a look-ahead of 90.
        Vector3d waypoint = new Vector3d(position).fma(
                Math.max(effectiveRadius * 0.5D, desiredForwardSpeed * 3.0D), desiredHeading);
        waypoint.y = center.y;
        // toward then limits the heading change and the pitch, so reaching the centre's height
        // follows the climb envelope.
        Target curve = toward(settings, position, forward, waypoint, desiredForwardSpeed, actualForwardSpeed);
        // Reports the floored radius, not the one from toward. radiusLimited is true when that
        // radius exceeds the request by more than 1e-6, as with 159 against a request of 50.
        return new Target(curve.direction(), desiredForwardSpeed, turnRadius, effectiveRadius > requestedRadius + 1.0e-6D);
    }
}
