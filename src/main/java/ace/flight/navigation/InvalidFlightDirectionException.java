/*
 * Checks one flight-direction command for out-of-range values and conflicting mode flags. It
 * collects every broken rule as a short code, not stopping at the first. validate returns null
 * when nothing is wrong. Otherwise it builds an exception holding the codes and a snapshot of the
 * inputs. Callers may attach a context label afterward through at().
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;

public final class InvalidFlightDirectionException extends IllegalArgumentException {
    private final Attempt attempt;
    private final List<String> violations;
    /**
     * Mutable after construction and stays "unavailable" until at() is called.
     */
    private String generationContext = "unavailable";

    private InvalidFlightDirectionException(Attempt attempt, List<String> violations) {
        // The specific message is used only when the follow-motion flag rule is the sole
        // violation; any other combination gets the generic one.
        super(violations.size() == 1 && violations.contains("follow_turn_motion_flags")
                ? "invalid_follow_turn_motion"
                : "invalid_flight_direction");
        this.attempt = attempt;
        this.violations = List.copyOf(violations);
    }

    public Attempt attempt() {
        return attempt;
    }

    public List<String> violations() {
        return violations;
    }

    public String generationContext() {
        return generationContext;
    }

    /**
     * Returns the same instance so a label can be attached inline before throwing.
     */
    public InvalidFlightDirectionException at(String context) {
        this.generationContext = context;
        return this;
    }

    static InvalidFlightDirectionException validate(
            boolean active,
            double directionX,
            double directionY,
            double directionZ,
            double rateScale,
            boolean level,
            double bankLimitDegrees,
            double turnRateWorldY,
            double turnBankRadians,
            boolean groundRollActive,
            boolean landingApproachActive,
            CreativeOrbitGuidance.Command directOrbit,
            FollowHeadingGuidance.Motion followMotion) {
        // Nested hypot gives the 3D length without overflowing intermediate squares.
        double vectorLength = Math.hypot(Math.hypot(directionX, directionY), directionZ);
        ArrayList<String> violations = new ArrayList<>();
        // Nonzero follow motion is allowed only while tracking, not level, with no ground roll,
        // landing approach, direct orbit or world-Y turn rate.
        if (!followMotion.equals(FollowHeadingGuidance.Motion.ZERO)
                && (!active || level || groundRollActive || landingApproachActive
                || directOrbit != null || turnRateWorldY != 0.0D)) {
            violations.add("follow_turn_motion_flags");
        }
        if (!Double.isFinite(vectorLength) || vectorLength < 1.0E-9D) {
            violations.add("direction_length");
        }
        // The rate scale must lie in (0, 1] and is reported under the throttle code.
        if (!Double.isFinite(rateScale) || rateScale <= 0.0D || rateScale > 1.0D) {
            violations.add("throttle_range");
        }
        if (!Double.isFinite(bankLimitDegrees) || bankLimitDegrees < 0.0D
                || bankLimitDegrees > 90.0D) {
            violations.add("bank_limit_range");
        }
        if (!Double.isFinite(turnRateWorldY) || !Double.isFinite(turnBankRadians)) {
            violations.add("nonfinite_turn");
        }
        // A small tolerance lets a bank exactly at the converted limit pass despite rounding.
        if (Math.abs(turnBankRadians) > Math.toRadians(bankLimitDegrees) + 1.0E-12D) {
            violations.add("turn_bank_exceeds_limit");
        }
        if ((!active || level) && (turnRateWorldY != 0.0D || turnBankRadians != 0.0D)) {
            violations.add("turn_without_tracking");
        }
        // Ground roll needs tracking, level flight and a zero bank limit.
        if (groundRollActive && (!active || !level || bankLimitDegrees != 0.0D)) {
            violations.add("ground_roll_flags");
        }
        if (landingApproachActive && (!active || groundRollActive)) {
            violations.add("landing_flags");
        }
        // A direct orbit excludes level flight, ground roll, landing approach and any bank limit.
        if (directOrbit != null
                && (!active || level || groundRollActive || landingApproachActive
                || bankLimitDegrees != 0.0D)) {
            violations.add("direct_orbit_flags");
        }
        return violations.isEmpty()
                ? null
                : new InvalidFlightDirectionException(new Attempt(
                        active, directionX, directionY, directionZ, rateScale, level,
                        bankLimitDegrees, turnRateWorldY, turnBankRadians,
                        groundRollActive, landingApproachActive, directOrbit, followMotion), violations);
    }

    /**
     * Fields mirror validate's parameters in order, renamed: tracking is active, throttle is
     * rateScale and turnMotion is followMotion.
     */
    public record Attempt(boolean tracking,
                          double x,
                          double y,
                          double z,
                          double throttle,
                          boolean level,
                          double bankLimitDegrees,
                          double turnRateWorldY,
                          double turnBankRadians,
                          boolean groundRoll,
                          boolean landingApproach,
                          CreativeOrbitGuidance.Command directOrbit,
                          FollowHeadingGuidance.Motion turnMotion) {
    }
}
