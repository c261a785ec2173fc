/*
 * Turns navigation controller command views into flight controller state, and decides whether
 * coupled fixed-wing or direct-orbit guidance may run. apply walks each configured controller by
 * index. It clears a controller's coupling memory when its command source changed, then resolves
 * participation and per-axis targets into the shared FlightControllerState. fixedWingAllowed and
 * directOrbitAllowed read the flags apply last wrote to that state, together with the terminal or
 * primary view, the velocity view and local authority snapshots. sameSource is the common test for
 * whether two views share a boot nonce and a generation.
 */
package ace.flight.navigation;

import ace.flight.control.FlightControllerState;
import ace.flight.physics.FlightPhysicsController;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CreativeNavigationControl {
    private CreativeNavigationControl() {
    }

    /**
     * A null view counts as a null nonce with generation 0. So two null views match, and a null
     * view also matches a view whose nonce is null and whose generation is 0.
     */
    public static boolean sameSource(NavigationControllerCommandView left, NavigationControllerCommandView right) {
        return Objects.equals(left == null ? null : left.effectiveSourceBootNonce(),
                right == null ? null : right.effectiveSourceBootNonce())
                && (left == null ? 0L : left.effectiveSourceGeneration()) == (right == null ? 0L : right.effectiveSourceGeneration());
    }

    /**
     * Scans the X, Y and then Z body-velocity targets and returns the first non-null orbit motion,
     * so an X orbit wins over a different Y orbit. Returns null when the view is null or no axis
     * carries a motion.
     */
    public static CreativeOrbitGuidance.Command orbitMotion(NavigationControllerCommandView velocity) {
        if (velocity != null) {
            for (NavigationControlDomain.SemanticAxis semantic : List.of(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                    NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z)) {
                if (velocity.target(semantic).orbitMotion() != null) {
                    return velocity.target(semantic).orbitMotion();
                }
            }
        }
        return null;
    }

    /**
     * Needs terminal and velocity views from one source at the same command revision, both
     * requesting participation, and a terminal direction that tracks without a direct orbit. It
     * also needs velocity coupling and all three velocity enables set in state, and neither
     * authority blocking participation or the axes involved.
     */
    public static boolean fixedWingAllowed(
            NavigationControllerCommandView terminal,
            NavigationControllerCommandView velocity,
            FlightControllerState state,
            NavigationLocalAuthoritySnapshot velocityAuthority,
            NavigationLocalAuthoritySnapshot terminalAuthority) {
        // Rejecting generation 0 keeps two unsourced views, which sameSource would treat as equal,
        // from passing.
        if (terminal == null || velocity == null || terminal.effectiveSourceGeneration() == 0L
                || !sameSource(terminal, velocity) || terminal.commandRevision() != velocity.commandRevision()
                || terminal.participation() != NavigationControlCommand.Participation.REQUEST_ON
                || velocity.participation() != NavigationControlCommand.Participation.REQUEST_ON
                || !terminal.direction().tracking() || terminal.direction().directOrbit() != null
                || !state.velocityCoupling || !state.enableVx || !state.enableVy || !state.enableVz
                || velocityAuthority.blocksParticipation() || terminalAuthority.blocksParticipation()
                || terminalAuthority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION)) {
            return false;
        }
        // Every velocity axis must be unblocked and tracking without orbit motion.
        for (NavigationControlDomain.SemanticAxis semantic : List.of(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z)) {
            // Requiring no orbit motion on every axis makes this method and directOrbitAllowed
            // mutually exclusive for the same velocity view, since the latter needs a motion.
            if (velocityAuthority.blockingTargetAxes().contains(semantic)
                    || velocity.target(semantic).mode() != NavigationControlCommand.Axis.Mode.TRACK
                    || velocity.target(semantic).orbitMotion() != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes a snapshot from NavigationLocalAuthoritySnapshot.unclaimed(0L) as the attitude
     * authority, so the caller supplies only the velocity authority.
     */
    public static boolean directOrbitAllowed(
            NavigationControllerCommandView primary,
            NavigationControllerCommandView velocity,
            FlightControllerState state,
            NavigationLocalAuthoritySnapshot authority) {
        return directOrbitAllowed(primary, velocity, state, authority, NavigationLocalAuthoritySnapshot.unclaimed(0L));
    }

    public static boolean directOrbitAllowed(
            NavigationControllerCommandView primary,
            NavigationControllerCommandView velocity,
            FlightControllerState state,
            NavigationLocalAuthoritySnapshot authority,
            NavigationLocalAuthoritySnapshot attitudeAuthority) {
        // Motion comes from the first velocity axis that carries one. The loop below then demands
        // that every axis carry an equal motion, so differing X and Y orbits fail.
        CreativeOrbitGuidance.Command motion = orbitMotion(velocity);
        if (primary == null || velocity == null || motion == null || primary.effectiveSourceGeneration() == 0L
                || !sameSource(primary, velocity) || primary.commandRevision() != velocity.commandRevision()
                || primary.participation() != NavigationControlCommand.Participation.REQUEST_ON
                || velocity.participation() != NavigationControlCommand.Participation.REQUEST_ON
                || !state.velocityCoupling || !state.enableVx || !state.enableVy || !state.enableVz
                || authority.blocksParticipation() || attitudeAuthority.blocksParticipation()) {
            return false;
        }
        // Every velocity axis must be unblocked and tracking the same orbit motion.
        for (NavigationControlDomain.SemanticAxis semantic : List.of(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z)) {
            if (authority.blockingTargetAxes().contains(semantic)
                    || velocity.target(semantic).mode() != NavigationControlCommand.Axis.Mode.TRACK
                    || !motion.equals(velocity.target(semantic).orbitMotion())) {
                return false;
            }
        }
        // A CUSTOM motion is checked against the angular coupling flag and the primary view's
        // three angular-velocity axes, each of which must be TRACK and unblocked by
        // attitudeAuthority. Other modes are checked against the primary flight direction instead.
        if (motion.mode() == CreativeOrbitGuidance.Mode.CUSTOM) {
            if (!state.angularVelocityCoupling) {
                return false;
            }
            for (NavigationControlDomain.SemanticAxis semantic : List.of(
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X,
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y,
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z)) {
                if (attitudeAuthority.blockingTargetAxes().contains(semantic)
                        || primary.target(semantic).mode() != NavigationControlCommand.Axis.Mode.TRACK) {
                    return false;
                }
            }
        } else if (!primary.direction().tracking()
                || attitudeAuthority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION)) {
            return false;
        }
        return true;
    }

    /**
     * Mutates state in place from one frame. previousViews must hold the prior call's views keyed
     * by controller index, and configurationChanged forces a reset for every controller.
     */
    public static void apply(
            FlightControllerState state,
            CreativeNavigationBridge.Frame frame,
            Map<Integer, NavigationControllerCommandView> previousViews,
            boolean configurationChanged) {
        for (NavigationControllerSnapshot descriptor : frame.configuration().controllers()) {
            NavigationControllerCommandView current = frame.views().get(descriptor.index());
            // The reset runs before the null check, so a controller whose view vanished (previous
            // non-null with a nonce, current null) still has its memory cleared. When both views
            // are null, sameSource holds and nothing is reset.
            boolean ownerChanged = configurationChanged
                    || !sameSource(previousViews.get(descriptor.index()), current);
            if (ownerChanged) {
                // Index 2 clears the altitude error and command-acceleration memory, and indices 3
                // and 4 delegate to the FlightPhysicsController resets. Other indices have no
                // memory to clear here.
                switch (descriptor.index()) {
                    case 2 -> {
                        state.lastAltitudeError = 0.0D;
                        state.lastAltitudeCommandAccel = 0.0D;
                    }
                    case 3 ->
                            FlightPhysicsController.resetVelocityCoupling(state);
                    case 4 ->
                            FlightPhysicsController.resetAngularVelocityCoupling(state);
                    default -> {
                    }
                }
            }
            // Without a current view, this controller's flags and targets keep their previous
            // values.
            if (current == null) {
                continue;
            }
            NavigationLocalAuthoritySnapshot authority = descriptor.localAuthority();
            // A blocking claim is passed to the resolver, which combines it with the previous flag
            // and the requested participation to decide the new active flag.
            boolean claimed = authority.blocksParticipation();
            switch (descriptor.index()) {
                case 1 ->
                        state.levelHold = NavigationControllerCommandResolver.resolveParticipation(
                                state.levelHold, claimed, current.participation()).active();
                case 2 -> {
                    state.altitudeHoldCoupling = NavigationControllerCommandResolver.resolveParticipation(
                            state.altitudeHoldCoupling, claimed, current.participation()).active();
                    // The current target and the CONFIGURATION source are passed as the existing
                    // value, and the range is 30,000,000 on each side.
                    NavigationControllerCommandResolver.AxisResult altitude =
                            NavigationControllerCommandResolver.resolveAxis(
                                state.altitudeHoldCoupling, state.targetAltitude,
                                NavigationInputSource.CONFIGURATION,
                                authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.ALTITUDE),
                                current.target(NavigationControlDomain.SemanticAxis.ALTITUDE),
                                30_000_000D, 30_000_000D);
                    // Because of &=, the axis result can switch altitude hold off but never on.
                    // The velocity axes below take enabled() directly instead.
                    state.altitudeHoldCoupling &= altitude.enabled();
                    state.targetAltitude = altitude.target();
                    // Only a navigation-sourced altitude clears altitudeMinimumMode; other sources
                    // leave it as it was.
                    if (altitude.source() == NavigationInputSource.NAVIGATION) {
                        state.altitudeMinimumMode = false;
                    }
                }
                case 3 -> {
                    state.velocityCoupling = NavigationControllerCommandResolver.resolveParticipation(
                            state.velocityCoupling, claimed, current.participation()).active();
                    // The cast requires index 3's settings to be BodyVelocity, otherwise it throws
                    // ClassCastException. Each axis passes its own negative and positive limit to
                    // the resolver.
                    NavigationControllerSettings.BodyVelocity limits = (NavigationControllerSettings.BodyVelocity) descriptor.settings();
                    NavigationControllerCommandResolver.AxisResult x = NavigationControllerCommandResolver.resolveAxis(
                            state.enableVx, state.targetVx, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                            limits.x().negativeLimit(), limits.x().positiveLimit());
                    // The coupling flag and all three enables are written in this frame, which are
                    // exactly the flags the two allowed checks read afterwards.
                    state.enableVx = x.enabled();
                    state.targetVx = x.target();
                    NavigationControllerCommandResolver.AxisResult y = NavigationControllerCommandResolver.resolveAxis(
                            state.enableVy, state.targetVy, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y),
                            limits.y().negativeLimit(), limits.y().positiveLimit());
                    state.enableVy = y.enabled();
                    state.targetVy = y.target();
                    NavigationControllerCommandResolver.AxisResult z = NavigationControllerCommandResolver.resolveAxis(
                            state.enableVz, state.targetVz, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                            limits.z().negativeLimit(), limits.z().positiveLimit());
                    state.enableVz = z.enabled();
                    state.targetVz = z.target();
                }
                case 4 -> {
                    state.angularVelocityCoupling = NavigationControllerCommandResolver.resolveParticipation(
                            state.angularVelocityCoupling, claimed, current.participation()).active();
                    // The cast requires index 4's settings to be BodyAngularVelocity. The angular
                    // enables written here are the ones directOrbitAllowed relies on through its
                    // CUSTOM checks.
                    NavigationControllerSettings.BodyAngularVelocity limits = (NavigationControllerSettings.BodyAngularVelocity) descriptor.settings();
                    NavigationControllerCommandResolver.AxisResult x = NavigationControllerCommandResolver.resolveAxis(
                            state.enableWx, state.targetWx, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X),
                            limits.x().negativeLimit(), limits.x().positiveLimit());
                    state.enableWx = x.enabled();
                    state.targetWx = x.target();
                    NavigationControllerCommandResolver.AxisResult y = NavigationControllerCommandResolver.resolveAxis(
                            state.enableWy, state.targetWy, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y),
                            limits.y().negativeLimit(), limits.y().positiveLimit());
                    state.enableWy = y.enabled();
                    state.targetWy = y.target();
                    NavigationControllerCommandResolver.AxisResult z = NavigationControllerCommandResolver.resolveAxis(
                            state.enableWz, state.targetWz, NavigationInputSource.CONFIGURATION,
                            authority.blockingTargetAxes().contains(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z),
                            current.target(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z),
                            limits.z().negativeLimit(), limits.z().positiveLimit());
                    state.enableWz = z.enabled();
                    state.targetWz = z.target();
                }
                default -> {
                }
            }
        }
        // The master enable is true when any of the four couplings is on, so level hold alone is
        // enough.
        state.enabled = state.levelHold || state.altitudeHoldCoupling || state.velocityCoupling
                || state.angularVelocityCoupling;
    }
}
