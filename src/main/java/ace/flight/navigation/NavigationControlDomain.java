/*
 * Names the target of a navigation command: a positive controller index together with a node
 * incarnation UUID, plus either the controller's participation or one semantic axis. Both records
 * check their fields when built and compare by value.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

public sealed interface NavigationControlDomain
        permits NavigationControlDomain.Participation, NavigationControlDomain.Axis {
    int controllerIndex();

    /**
     * Factory shortcuts that pass their arguments straight to the validating record constructors.
     */
    static Participation participation(int controllerIndex, UUID nodeIncarnation) {
        return new Participation(controllerIndex, nodeIncarnation);
    }

    static Axis axis(int controllerIndex, UUID nodeIncarnation, SemanticAxis semanticAxis) {
        return new Axis(controllerIndex, nodeIncarnation, semanticAxis);
    }

    record Participation(int controllerIndex, UUID nodeIncarnation) implements NavigationControlDomain {
        public Participation {
            NavigationControlDomain.requireControllerIndex(controllerIndex);
            Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
        }
    }

    record Axis(int controllerIndex, UUID nodeIncarnation, SemanticAxis semanticAxis)
            implements NavigationControlDomain {
        public Axis {
            NavigationControlDomain.requireControllerIndex(controllerIndex);
            Objects.requireNonNull(nodeIncarnation, "nodeIncarnation");
            Objects.requireNonNull(semanticAxis, "semanticAxis");
        }
    }

    /**
     * FLIGHT_DIRECTION is the only axis paired with NavigationControlCommand.Direction. Every
     * other axis takes a scalar Axis command.
     */
    enum SemanticAxis {
        ATTITUDE_PITCH,
        ATTITUDE_YAW,
        ATTITUDE_ROLL,
        ALTITUDE,
        BODY_VELOCITY_X,
        BODY_VELOCITY_Y,
        BODY_VELOCITY_Z,
        BODY_ANGULAR_VELOCITY_X,
        BODY_ANGULAR_VELOCITY_Y,
        BODY_ANGULAR_VELOCITY_Z,
        DISTANCE,
        FLIGHT_DIRECTION
    }

    /**
     * Zero is rejected along with negative values, so indexes start at 1.
     */
    private static void requireControllerIndex(int controllerIndex) {
        if (controllerIndex <= 0) {
            throw new IllegalArgumentException("controllerIndex must be positive");
        }
    }
}
