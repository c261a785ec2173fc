/*
 * Computes steering for reaching a waypoint along a fixed course. aim builds an aim point that
 * corrects the sideways offset from the course line and sets the climb toward the target height.
 * closing blends line-following with that aim point, shifting toward it as the endpoint nears.
 * interceptRate gives a line-of-sight turn rate that the arc guidance uses.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Path geometry for approaching a waypoint along a course that ends at that waypoint.
 */
final class FixedWingWaypointGuidance {
    private FixedWingWaypointGuidance() {
    }

    static Vector3d aim(
            Vector3d position,
            Vector3d target,
            Vector3d course,
            double speed,
            double captureRadius
    ) {
        Vector3d delta = new Vector3d(target).sub(position);
        double remaining = delta.x * course.x + delta.z * course.z;
        double lookahead = Math.max(10.0, speed * 3.0);
        double endpoint = endpointWeight(remaining, lookahead);
        // Sideways offset of the position from the course line through the target, with the height
        // part removed.
        Vector3d cross = new Vector3d(delta).negate().fma(remaining, course);
        cross.y = 0.0;
        double length = Math.min(lookahead, Math.max(captureRadius, remaining));
        Vector3d aim = new Vector3d(position).fma(length, course)
                .fma(-(1.5 - 0.5 * endpoint), cross);
        aim.y = position.y + delta.y * Math.max(lookahead, Math.hypot(aim.x - position.x, aim.z - position.z))
                / Math.max(captureRadius, Math.hypot(delta.x, delta.z));
        return aim;
    }

    static Vector3d closing(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d target,
            Vector3d course,
            Vector3d velocity,
            double speed
    ) {
        Vector3d fromTarget = new Vector3d(position).sub(target);
        fromTarget.y = 0.0;
        double remaining = -fromTarget.dot(course);
        Vector3d cross = new Vector3d(fromTarget).fma(remaining, course);
        Vector3d line = FixedWingTurnGuidance.lineDirection(settings, speed, course, cross, velocity);
        // Horizontal direction from the vehicle to the endpoint aim point.
        Vector3d finite = aim(position, target, course, speed, 1e-6).sub(position);
        finite.y = 0.0;
        if (finite.lengthSquared() < 1e-12) {
            return line;
        }
        return line.lerp(finite.normalize(), endpointWeight(remaining, Math.max(10.0, speed * 3.0)))
                .normalize();
    }

    /**
     * Line-of-sight turn rate toward the target with gain 3, or NaN when the target is too close
     * or not ahead of the velocity.
     */
    static double interceptRate(Vector3d position, Vector3d target, Vector3d velocity) {
        double x = target.x - position.x;
        double z = target.z - position.z;
        double r2 = x * x + z * z;
        if (r2 < 1e-6 || x * velocity.x + z * velocity.z <= 0.0) {
            return Double.NaN;
        }
        return 3.0 * (x * velocity.z - z * velocity.x) / r2;
    }

    private static double endpointWeight(double remaining, double lookahead) {
        // The argument is zero at two lookaheads out and one at one lookahead; with lookahead 60
        // and 90 remaining it is 0.5.
        return FixedWingTurnGuidance.smooth((2.0 * lookahead - remaining) / lookahead);
    }
}
