/*
 * Turns one route-follower Output into the complete command map for a binding. The velocity
 * controller is always requested on, and its three body axes track the desired velocities. The
 * output's flightDirection().tracking() selects the attitude path: tracking turns the mouse-flight
 * controller on and the angular controller off with its axes suppressed; otherwise the angular
 * controller tracks the desired rates and the flight controller is requested off. All suppressors
 * are then requested off. The result must cover exactly the binding's domain set.
 */
package ace.flight.navigation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class NavigationRouteCommandFactory {
    private NavigationRouteCommandFactory() {
    }

    public static Map<NavigationControlDomain, NavigationControlCommand> create(
            NavigationRouteBinding binding, NavigationRouteFollower.Output output) {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(output, "output");
        Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        NavigationRouteBinding.Controller velocity = binding.velocityController();
        commands.put(velocity.participationDomain(), NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(velocity.axisDomain(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityX(), output.orbitMotion()));
        commands.put(velocity.axisDomain(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityY(), output.orbitMotion()));
        commands.put(velocity.axisDomain(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityZ(), output.orbitMotion()));

        boolean follow = output.flightDirection().tracking();
        // && binds tighter than ||, so this rejects a tracking output without a flight controller,
        // or a non-tracking output without an angular controller.
        if (follow && binding.flightController() == null
                || !follow && binding.angularVelocityController() == null) {
            throw new IllegalArgumentException("attitude_mode_missing_primary");
        }
        if (binding.angularVelocityController() != null) {
            NavigationRouteBinding.Controller angular = binding.angularVelocityController();
            commands.put(angular.participationDomain(),
                    follow ? NavigationControlCommand.Participation.REQUEST_OFF
                            : NavigationControlCommand.Participation.REQUEST_ON);
            commands.put(angular.axisDomain(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X),
                    follow ? NavigationControlCommand.Axis.SUPPRESS
                            : NavigationControlCommand.Axis.track(output.desiredBodyAngularVelocityX()));
            commands.put(angular.axisDomain(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y),
                    follow ? NavigationControlCommand.Axis.SUPPRESS
                            : NavigationControlCommand.Axis.track(output.desiredBodyAngularVelocityY()));
            commands.put(angular.axisDomain(NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z),
                    follow ? NavigationControlCommand.Axis.SUPPRESS
                            : NavigationControlCommand.Axis.track(output.desiredBodyAngularVelocityZ()));
        }
        if (binding.flightController() != null) {
            NavigationRouteBinding.Controller flight = binding.flightController();
            commands.put(flight.participationDomain(), follow
                    ? NavigationControlCommand.Participation.REQUEST_ON
                    : NavigationControlCommand.Participation.REQUEST_OFF);
            // The flight direction is sent even when the flight controller is requested off, so
            // its axis domain is always filled.
            commands.put(flight.axisDomain(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION),
                    output.flightDirection());
        }
        // These puts come last, so a suppressor that shares a participation domain with a primary
        // controller overwrites its request with REQUEST_OFF.
        for (NavigationRouteBinding.Controller suppressor : binding.suppressors()) {
            commands.put(suppressor.participationDomain(), NavigationControlCommand.Participation.REQUEST_OFF);
        }
        // Equality fails on both missing and extra domains. For example, a binding whose domain
        // set lacks an angular axis domain that was filled above throws here.
        if (!commands.keySet().equals(binding.domains())) {
            throw new IllegalStateException("navigation route command bundle is incomplete");
        }
        return Map.copyOf(commands);
    }
}
