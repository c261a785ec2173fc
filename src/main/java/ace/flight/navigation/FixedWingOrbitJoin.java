/*
 * Builds a transition path from straight flight into a circle of given radius, with curvature
 * ramping smoothly from zero to 1/radius as the bank rolls from level to the steady orbit bank.
 * plan checks the settings and sizes the path from roll limits. The constructor integrates it in a
 * local frame (x along the entry direction, z toward the turn side) and records where the circle
 * center sits relative to the path start. start places the path backward from a known center,
 * fraction projects a position onto the sampled path, and guidance turns that fraction into a
 * tangent aim point and feed-forward turn rate.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingOrbitJoin {

    /**
     * Segments in the sampled path; arrays hold STEPS + 1 points, starting at the origin with zero
     * heading.
     */
    private static final int STEPS = 96;
    private final double radius;
    private final double length;
    private final double bank;
    private final double[] x = new double[STEPS + 1];
    private final double[] z = new double[STEPS + 1];
    private final double[] angle = new double[STEPS + 1];
    private final double along;
    private final double normal;

    private FixedWingOrbitJoin(
        double radius,
        double speed,
        double bank,
        double seconds
    ) {
        this.radius = radius;
        this.bank = bank;
        length = speed * seconds;
        double ds = length / STEPS;
        for (int i = 1; i <= STEPS; ++i) {
            // Midpoint rule: curvature sampled at the segment middle and position advanced along
            // the mid-step heading.
            double curvature = curvature((i - 0.5) / STEPS);
            double middle = angle[i - 1] + curvature * ds * 0.5;
            x[i] = x[i - 1] + ds * Math.cos(middle);
            z[i] = z[i - 1] + ds * Math.sin(middle);
            angle[i] = angle[i - 1] + curvature * ds;
        }
        // Circle center lies one radius from the end point, perpendicular to the final heading on
        // the +z side; along and normal are its local coordinates.
        along = x[STEPS] - radius * Math.sin(angle[STEPS]);
        normal = z[STEPS] + radius * Math.cos(angle[STEPS]);
    }

    static FixedWingOrbitJoin plan(
        FixedWingGuidance.Settings settings,
        double radius,
        double speed
    ) {
        if (!settings.execution().available()
            || settings.directOrbit() != null
            || radius <= 0.0
            || speed <= 0.0
            || settings.gravity() <= 0.0
            || !Double.isFinite(radius + speed + settings.gravity())) {
            return null;
        }
        // Steady level-turn bank atan(v²/(g·r)); 30 m/s on 100 m gives about 42.5 degrees.
        double bank = Math.atan2(speed * speed, settings.gravity() * radius);
        double rate = settings.execution().rollRate();
        double acceleration = settings.execution().rollAcceleration();
        if (rate <= 1.0e-9 || acceleration <= 1.0e-9 || speed <= 0.0) {
            return null;
        }
        // Duration is the largest of rollSeconds, 1.5·bank/rate and sqrt(6·bank/acceleration),
        // plus 0.5 s, and never under 2 s; a 0.74 rad bank at 0.5 rad/s gives 2.72 s from the rate
        // term alone.
        double seconds = Math.max(
            2.0,
            Math.max(
                FixedWingGuidance.rollSeconds(
                    settings,
                    speed,
                    0.0,
                    bank
                ),
                Math.max(
                    1.5 * bank / rate,
                    Math.sqrt(6.0 * bank / acceleration)
                )
            ) + 0.5
        );
        FixedWingOrbitJoin join = new FixedWingOrbitJoin(
            radius,
            speed,
            bank,
            seconds
        );
        // Rejected unless the center lies ahead of the start and on the turn side.
        return Double.isFinite(join.length)
            && join.normal > 0.0
            && join.along > 0.0
            ? join
            : null;
    }

    double normalOffset() {
        return normal;
    }

    double alongOffset() {
        return along;
    }

    double length() {
        return length;
    }

    double radius() {
        return radius;
    }

    /**
     * Smoothstep blend 3u²−2u³ ramps the bank, and curvature follows tan of that bank, so it is 0
     * at the start and 1/radius at the end; halfway with a 0.74 rad bank gives about 0.425/radius.
     */
    double curvature(double fraction) {
        double u = Math.max(0.0, Math.min(1.0, fraction));
        double blend = u * u * (3.0 - 2.0 * u);
        return Math.tan(bank * blend) / Math.tan(bank) / radius;
    }

    /**
     * Inverse of the center offset; the clockwise sign mirrors the path to the other side of the
     * direction.
     */
    Vector3d start(Vector3d center, Vector3d direction, boolean clockwise) {
        return new Vector3d(center)
            .fma(-along, direction)
            .fma(-(clockwise ? 1 : -1) * normal, perpendicular(direction));
    }

    Vector3d point(
        Vector3d start,
        Vector3d direction,
        boolean clockwise,
        double fraction
    ) {
        // Fraction is clamped to 0..1 and the index capped at STEPS−1, so fraction 1 interpolates
        // to the final sample.
        double u = Math.max(0.0, Math.min(STEPS, fraction * STEPS));
        int i = Math.min(STEPS - 1, (int) u);
        double a = u - i;
        return new Vector3d(start)
            .fma(x[i] + a * (x[i + 1] - x[i]), direction)
            .fma(
                (clockwise ? 1 : -1)
                    * (z[i] + a * (z[i + 1] - z[i])),
                perpendicular(direction)
            );
    }

    Vector3d tangent(
        Vector3d direction,
        boolean clockwise,
        double fraction
    ) {
        double u = Math.max(0.0, Math.min(STEPS, fraction * STEPS));
        int i = Math.min(STEPS - 1, (int) u);
        double a = u - i;
        // Entry direction rotated by the interpolated path heading, mirrored by orbit sense.
        return new Vector3d(direction).rotateY(
            -(clockwise ? 1 : -1)
                * (angle[i] + a * (angle[i + 1] - angle[i]))
        );
    }

    double fraction(
        Vector3d position,
        Vector3d start,
        Vector3d direction,
        boolean clockwise
    ) {
        Vector3d offset = new Vector3d(position).sub(start);
        double px = offset.dot(direction);
        double pz = (clockwise ? 1 : -1)
            * offset.dot(perpendicular(direction));
        double best = Double.POSITIVE_INFINITY;
        double fraction = 0.0;
        // Checks every segment for the nearest clamped projection; strict comparison keeps the
        // earlier segment on ties.
        for (int i = 0; i < STEPS; ++i) {
            double dx = x[i + 1] - x[i];
            double dz = z[i + 1] - z[i];
            double u = Math.max(
                0.0,
                Math.min(
                    1.0,
                    ((px - x[i]) * dx + (pz - z[i]) * dz)
                        / (dx * dx + dz * dz)
                )
            );
            double error = Math.pow(px - x[i] - u * dx, 2.0)
                + Math.pow(pz - z[i] - u * dz, 2.0);
            if (error < best) {
                best = error;
                fraction = (i + u) / STEPS;
            }
        }
        return fraction;
    }

    FixedWingOrbitEntry.Output guidance(
        FixedWingGuidance.Settings settings,
        Vector3d position,
        Vector3d forward,
        Vector3d velocity,
        Vector3d start,
        Vector3d direction,
        boolean clockwise,
        double speed,
        double actualForward
    ) {
        double fraction = fraction(
            position,
            start,
            direction,
            clockwise
        );
        Vector3d tangent = tangent(
            direction,
            clockwise,
            fraction
        );
        Vector3d cross = new Vector3d(position)
            .sub(point(start, direction, clockwise, fraction));
        cross.y = 0.0;
        // Only the cross-track part of the offset from the path point is kept.
        cross.fma(-cross.dot(tangent), tangent);
        // Aim point lies at least 15 m or three seconds ahead along the tangent, shifted back by
        // the cross-track offset to pull onto the path.
        Vector3d aim = new Vector3d(position)
            .fma(Math.max(15.0, speed * 3.0), tangent)
            .sub(cross);
        aim.y = start.y;
        FixedWingGuidance.Target target =
            FixedWingGuidance.toward(
                settings,
                position,
                forward,
                aim,
                speed,
                actualForward
            );
        double actual = Math.max(
            1.0,
            Math.hypot(velocity.x, velocity.z)
        );
        double rate = -(clockwise ? 1 : -1)
            * actual * curvature(fraction);
        // Largest coordinated-turn rate at the bank limit, scaled by maneuver efficiency; the
        // path's rate is clamped to it.
        double limit = settings.gravity()
            * Math.tan(
                FixedWingGuidance.maneuverBankRadians(settings, actual)
            )
            * settings.maneuver().efficiency() / actual;
        rate = Math.max(-limit, Math.min(limit, rate));
        return new FixedWingOrbitEntry.Output(
            new FixedWingGuidance.Target(
                target.direction(),
                speed,
                radius,
                target.radiusLimited()
            ),
            new FixedWingGuidance.OrbitFeedForward(
                rate,
                -Math.atan2(
                    actual * rate,
                    settings.gravity()
                )
            )
        );
    }

    private static Vector3d perpendicular(Vector3d v) {
        return new Vector3d(-v.z, 0.0, v.x);
    }
}
