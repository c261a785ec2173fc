/*
 * Defines the commands a navigation controller can receive, one kind for each domain kind:
 * participation on/off requests, scalar axis targets, and direction vectors for the
 * FLIGHT_DIRECTION axis. inherit() gives the do-nothing command for a domain, and matches() checks
 * that a command is the kind that domain expects. Direction is an immutable record whose canonical
 * constructor rejects conflicting mode flags and scales the vector to unit length. The shorter
 * constructors and the with-methods fill in defaults or copy one changed field, and all of them
 * end in that constructor, so every copy is checked again.
 */
package ace.flight.navigation;

import java.util.Objects;

public sealed interface NavigationControlCommand
        permits NavigationControlCommand.Participation, NavigationControlCommand.Axis,
                NavigationControlCommand.Direction {
    /**
     * Constructors that take no recovery argument default to LEGACY. The canonical constructor
     * limits ENTRY_PROBE to a tracking, airborne, non-circling turn and DEPARTURE to a straight
     * departure.
     */
    enum ManeuverRecovery {
        LEGACY,
        HOLD,
        PROBE,
        ENTRY_PROBE,
        DEPARTURE
    }

    record Direction(
            boolean tracking,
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
            FollowHeadingGuidance.Motion turnMotion,
            boolean groundLowSpeed,
            ManeuverRecovery maneuverRecovery,
            FixedWingExecutionBudget.OrbitProbe orbitProbe
    ) implements NavigationControlCommand {
        /**
         * Not tracking, pointing along -z, full throttle, bank limit 90 degrees, no turn. The
         * vector already has unit length, so the constructor leaves it as it is.
         */
        public static final Direction INHERIT = new Direction(false, 0, 0, -1, 1.0, false);

        /**
         * Each shorter constructor passes one more default to the next longer one: bank limit 90,
         * turn rate and bank 0, no ground roll, no landing approach, null directOrbit,
         * Motion.ZERO, not low speed, LEGACY, and OrbitProbe.NONE.
         */
        public Direction(boolean tracking, double x, double y, double z, double throttle, boolean level) {
            this(tracking, x, y, z, throttle, level, 90.0);
        }

        public Direction(
                boolean tracking,
                double x,
                double y,
                double z,
                double throttle,
                boolean level,
                double bankLimitDegrees
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, 0.0, 0.0);
        }

        public Direction(
                boolean tracking,
                double x,
                double y,
                double z,
                double throttle,
                boolean level,
                double bankLimitDegrees,
                double turnRateWorldY,
                double turnBankRadians
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians, false);
        }

        public Direction(
                boolean tracking,
                double x,
                double y,
                double z,
                double throttle,
                boolean level,
                double bankLimitDegrees,
                double turnRateWorldY,
                double turnBankRadians,
                boolean groundRoll
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, false);
        }

        public Direction(
                boolean tracking,
                double x,
                double y,
                double z,
                double throttle,
                boolean level,
                double bankLimitDegrees,
                double turnRateWorldY,
                double turnBankRadians,
                boolean groundRoll,
                boolean landingApproach
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, null);
        }

        public Direction(
                boolean tracking,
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
                CreativeOrbitGuidance.Command directOrbit
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, directOrbit, FollowHeadingGuidance.Motion.ZERO);
        }

        public Direction(
                boolean tracking,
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
                FollowHeadingGuidance.Motion turnMotion
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, directOrbit, turnMotion, false);
        }

        public Direction(
                boolean tracking,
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
                FollowHeadingGuidance.Motion turnMotion,
                boolean groundLowSpeed
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed, ManeuverRecovery.LEGACY);
        }

        public Direction(
                boolean tracking,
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
                FollowHeadingGuidance.Motion turnMotion,
                boolean groundLowSpeed,
                ManeuverRecovery maneuverRecovery
        ) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed, maneuverRecovery,
                    FixedWingExecutionBudget.OrbitProbe.NONE);
        }

        /**
         * Checks run in this order: null fields, then combinations of modes, then
         * InvalidFlightDirectionException.validate on the raw vector, and last the unit-length
         * scaling.
         */
        public Direction {
            Objects.requireNonNull(turnMotion, "turnMotion");
            Objects.requireNonNull(maneuverRecovery, "maneuverRecovery");
            Objects.requireNonNull(orbitProbe, "orbitProbe");
            // An active orbit probe needs tracking flight that is not level, on the ground, on a
            // landing approach or in a direct orbit.
            if (orbitProbe.active() && (!tracking || level || groundRoll || landingApproach
                    || directOrbit != null)) {
                throw new IllegalArgumentException("orbit_probe_requires_airborne_circle");
            }
            // ENTRY_PROBE has the same needs as an orbit probe and also cannot be combined with an
            // active probe.
            if (maneuverRecovery == ManeuverRecovery.ENTRY_PROBE && (!tracking || level || groundRoll
                    || landingApproach || directOrbit != null || orbitProbe.active())) {
                throw new IllegalArgumentException("entry_probe_requires_airborne_entry_turn");
            }
            // DEPARTURE needs straight flight: turn rate and bank within 1e-12 of zero and
            // turnMotion equal to ZERO. Unlike the probe modes, it allows level.
            if (maneuverRecovery == ManeuverRecovery.DEPARTURE && (!tracking || groundRoll || landingApproach
                    || directOrbit != null || orbitProbe.active() || Math.abs(turnRateWorldY) > 1e-12
                    || Math.abs(turnBankRadians) > 1e-12 || !turnMotion.equals(FollowHeadingGuidance.Motion.ZERO))) {
                throw new IllegalArgumentException("departure_budget_requires_straight_departure");
            }
            if (groundLowSpeed && !groundRoll) {
                throw new IllegalArgumentException("low_speed_requires_ground_roll");
            }
            // Nested hypot finds the length without squaring the parts directly, which avoids
            // overflow and underflow. For (3, 0, 4) the length is 5, and the stored vector is
            // (0.6, 0, 0.8).
            double length = Math.hypot(Math.hypot(x, y), z);
            InvalidFlightDirectionException failure = InvalidFlightDirectionException.validate(tracking, x, y, z,
                    throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians, groundRoll, landingApproach,
                    directOrbit, turnMotion);
            if (failure != null) {
                throw failure;
            }
            // Vectors already within 1e-15 of unit length are not divided again, so copies made by
            // the with-methods keep their components unchanged.
            if (Math.abs(length - 1.0) > 1e-15) {
                x /= length;
                y /= length;
                z /= length;
            }
        }

        /**
         * The new instance passes through the canonical checks, so adding an active probe to a
         * level, ground or landing command throws.
         */
        public Direction withOrbitProbe(FixedWingExecutionBudget.OrbitProbe probe) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed,
                    maneuverRecovery, probe);
        }

        /**
         * Overwrites any recovery mode, including DEPARTURE and ENTRY_PROBE, with PROBE when allow
         * is true and HOLD when it is false.
         */
        public Direction withManeuverRecovery(boolean allow) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed,
                    allow ? ManeuverRecovery.PROBE : ManeuverRecovery.HOLD, orbitProbe);
        }

        /**
         * false returns this, so it never clears a DEPARTURE that is already set.
         */
        public Direction withDepartureBudget(boolean departure) {
            return departure ? new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed,
                    ManeuverRecovery.DEPARTURE, orbitProbe) : this;
        }

        /**
         * Switches only between PROBE and ENTRY_PROBE. PROBE with true becomes ENTRY_PROBE,
         * ENTRY_PROBE with false becomes PROBE, and HOLD, LEGACY and DEPARTURE stay as they are.
         */
        public Direction withEntryRecovery(boolean allow) {
            ManeuverRecovery mode = allow && maneuverRecovery == ManeuverRecovery.PROBE
                    ? ManeuverRecovery.ENTRY_PROBE
                    : !allow && maneuverRecovery == ManeuverRecovery.ENTRY_PROBE
                    ? ManeuverRecovery.PROBE
                    : maneuverRecovery;
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed,
                    mode, orbitProbe);
        }

        /**
         * Setting true on a command without ground roll throws low_speed_requires_ground_roll.
         */
        public Direction withGroundLowSpeed(boolean lowSpeed) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, lowSpeed,
                    maneuverRecovery, orbitProbe);
        }

        /**
         * A null motion throws, and so does a non-zero motion on a DEPARTURE command.
         */
        public Direction withTurnMotion(FollowHeadingGuidance.Motion turnMotion) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion, groundLowSpeed,
                    maneuverRecovery, orbitProbe);
        }

        /**
         * During ground roll the configured limit applies as it is. Otherwise the smaller limit
         * wins: with a configured 0.5 rad and a bankLimitDegrees of 20 (about 0.349 rad), the
         * result is about 0.349.
         */
        public double limitBankRadians(double configuredLimit) {
            return groundRoll ? configuredLimit
                    : Math.min(configuredLimit, Math.toRadians(bankLimitDegrees));
        }
    }

    /**
     * The cast depends on Participation and Axis being the only permitted domain kinds. Axis
     * domains get Direction.INHERIT for FLIGHT_DIRECTION and Axis.INHERIT for every other axis.
     */
    static NavigationControlCommand inherit(NavigationControlDomain domain) {
        if (domain instanceof NavigationControlDomain.Participation) {
            return Participation.INHERIT;
        }
        return ((NavigationControlDomain.Axis) domain).semanticAxis()
                == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
                ? Direction.INHERIT
                : Axis.INHERIT;
    }

    /**
     * Uses the same domain-to-kind mapping as inherit, so inherit(d) always matches d.
     */
    static boolean matches(NavigationControlDomain domain, NavigationControlCommand command) {
        if (domain instanceof NavigationControlDomain.Participation) {
            return command instanceof Participation;
        }
        return ((NavigationControlDomain.Axis) domain).semanticAxis()
                == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
                ? command instanceof Direction
                : command instanceof Axis;
    }

    enum Participation implements NavigationControlCommand {
        INHERIT,
        REQUEST_ON,
        REQUEST_OFF
    }

    /**
     * orbitMotion is allowed only with TRACK, and a TRACK target must be finite. In every other
     * mode the target is forced to 0, so SUPPRESS with 5 stores 0.
     */
    record Axis(Mode mode, double target, CreativeOrbitGuidance.Command orbitMotion)
            implements NavigationControlCommand {
        public static final Axis INHERIT = new Axis(Mode.INHERIT, 0.0);
        public static final Axis SUPPRESS = new Axis(Mode.SUPPRESS, 0.0);

        public Axis(Mode mode, double target) {
            this(mode, target, null);
        }

        public Axis {
            Objects.requireNonNull(mode, "mode");
            if (orbitMotion != null && mode != Mode.TRACK) {
                throw new IllegalArgumentException("orbit_motion_requires_tracking");
            }
            if (mode == Mode.TRACK) {
                if (!Double.isFinite(target)) {
                    throw new IllegalArgumentException("TRACK target must be finite");
                }
            } else {
                target = 0.0;
            }
        }

        /**
         * Shortcuts for TRACK commands, with or without orbit motion.
         */
        public static Axis track(double target, CreativeOrbitGuidance.Command orbitMotion) {
            return new Axis(Mode.TRACK, target, orbitMotion);
        }

        public static Axis track(double target) {
            return new Axis(Mode.TRACK, target);
        }

        public enum Mode {
            INHERIT,
            TRACK,
            SUPPRESS
        }
    }
}
