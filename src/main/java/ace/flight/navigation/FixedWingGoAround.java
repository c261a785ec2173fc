/*
 * Guides a fixed-wing go-around through three phases: arrest the descent, restore airspeed, then
 * climb. The constructor seeds the commanded speed and flight-path direction from the previous
 * velocity target or the current velocity. Each update moves to the next phase after 0.35 s of
 * settled conditions and drops back to arresting if attitude or sink worsens. It then slews the
 * commanded speed toward a per-phase target and turns the path and nose vectors toward their goals
 * at limited angular rates. pause clears the settle timer, so the next phase change needs a fresh
 * 0.35 s.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

final class FixedWingGoAround {
    enum Phase { ARREST_DESCENT, RESTORE_AIRSPEED, CLIMB }
    record Output(Vector3d path, Vector3d nose, double speed) {}

    private Phase phase = Phase.ARREST_DESCENT;
    private Vector3d path;
    private Vector3d nose;
    private double speed;
    private double settledSeconds;
    private double initialSpeed;

    FixedWingGoAround(Vector3d previousVelocityTarget, Vector3d previousNose, Vector3d velocity,
            Vector3d forward, double requested, double vr) {
        // The previous target is used only if it is longer than 0.1; otherwise the current
        // velocity seeds speed and direction.
        Vector3d seed = previousVelocityTarget != null && previousVelocityTarget.lengthSquared() > 0.01
                ? new Vector3d(previousVelocityTarget) : new Vector3d(velocity);
        double floor = Math.min(requested, vr * 1.05);
        // Example: with requested 30 and vr 20 the floor is 21. A seed length of 15 gives speed
        // 21, and a length of 40 gives 30.
        speed = Math.min(requested, Math.max(floor, seed.length()));
        initialSpeed = speed;
        path = seed.lengthSquared() > 0.01 ? seed.normalize() : horizontal(forward);
        nose = previousNose == null ? new Vector3d(forward) : new Vector3d(previousNose);
        nose.normalize();
    }

    FixedWingGoAround(FixedWingGoAround source) {
        phase = source.phase;
        path = new Vector3d(source.path);
        nose = new Vector3d(source.nose);
        speed = source.speed;
        settledSeconds = source.settledSeconds;
        initialSpeed = source.initialSpeed;
    }


    void pause() {
        settledSeconds = 0.0;
    }

    boolean climbing() {
        return phase == Phase.CLIMB;
    }

    String telemetry() {
        return String.format(Locale.ROOT,
                "(phase=%s,speed=%.2f,pathPitch=%.2f,nosePitch=%.2f,settled=%.2f)",
                phase.name().toLowerCase(Locale.ROOT), speed, Math.toDegrees(pitch(path)),
                Math.toDegrees(pitch(nose)), settledSeconds);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d velocity,
            Vector3d course, Vector3d cross, double altitudeError, double relativeHeight, double upY,
            double requested, double dt) {
        // Without an explicit reentry speed, the requested speed serves as the climb-phase target.
        return update(settings, forward, velocity, course, cross, altitudeError, relativeHeight, upY, requested, dt, requested);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d velocity,
            Vector3d course, Vector3d cross, double altitudeError, double relativeHeight, double upY,
            double requested, double dt, double reentrySpeed) {
        double actualPitch = pitch(forward);
        double actualForward = Math.max(0.0, velocity.dot(forward));
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        // Flooring horizontal speed at 1 keeps gamma from reaching extreme angles when almost
        // stationary.
        double gamma = Math.atan2(velocity.y, Math.max(1.0, horizontalSpeed));
        double vr = settings.performance().vr();
        double floor = Math.min(requested, vr * 1.05);
        // Recovered means pitch at least -3°, sink no faster than 0.5, path angle at least -5°,
        // and the up vector within 25° of vertical.
        boolean recovered = actualPitch >= Math.toRadians(-3.0) && velocity.y >= -0.5
                && gamma >= Math.toRadians(-5.0) && upY > Math.cos(Math.toRadians(25.0));
        // Fall back to arresting the descent whenever the attitude or sink rate degrades again.
        if (phase != Phase.ARREST_DESCENT && (actualPitch < Math.toRadians(-5.0)
                || velocity.y < -1.0 || upY < Math.cos(Math.toRadians(35.0)))) {
            phase = Phase.ARREST_DESCENT;
            settledSeconds = 0.0;
            // Re-arming keeps the current speed as the arrest-phase floor, so the commanded speed
            // is not pulled down below it.
            initialSpeed = speed;
        }
        if (phase == Phase.ARREST_DESCENT) {
            // The 1e-9 tolerance lets seven 0.05 s steps reach 0.35 despite floating-point
            // rounding.
            settledSeconds = recovered ? settledSeconds + dt : 0.0;
            if (settledSeconds + 1.0e-9 >= 0.35) {
                phase = Phase.RESTORE_AIRSPEED;
                settledSeconds = 0.0;
            }
        } else if (phase == Phase.RESTORE_AIRSPEED) {
            // Advancing to CLIMB needs more than recovery: nose level or up, sink within 0.25, and
            // forward speed at least 98% of min(requested, 1.1·vr).
            boolean airborne = recovered && actualPitch >= 0.0 && velocity.y >= -0.25
                    && actualForward >= Math.min(requested, vr * 1.1) * 0.98;
            settledSeconds = airborne ? settledSeconds + dt : 0.0;
            if (settledSeconds + 1.0e-9 >= 0.35) {
                phase = Phase.CLIMB;
                settledSeconds = 0.0;
            }
        }

        // Example with vr 20 and requested 35: arrest targets max(22, initialSpeed) capped at 35,
        // and restore targets 25. Climb targets max(25, reentry) capped at 35, but holds the
        // current speed while not recovered or still sinking.
        double desiredSpeed = switch (phase) {
            case ARREST_DESCENT -> Math.min(requested, Math.max(vr * 1.1, initialSpeed));
            case RESTORE_AIRSPEED -> Math.min(requested, vr * 1.25);
            case CLIMB -> recovered && velocity.y >= 0.0
                    ? Math.min(requested, Math.max(vr * 1.25, reentrySpeed)) : speed;
        };
        // Speeding up outside the arrest phase slews twice as fast.
        double rate = desiredSpeed > speed && phase != Phase.ARREST_DESCENT ? 2.0 : 1.0;
        // In these configurations the rate comes from FixedWingSegmentSpeed, but acceleration
        // during arrest stays capped at 1.
        if (FixedWingSegmentSpeed.configuredCreative(settings)) {
            rate = FixedWingSegmentSpeed.attemptRate(settings, desiredSpeed > speed, rate);
            if (phase == Phase.ARREST_DESCENT && desiredSpeed > speed) rate = Math.min(1.0, rate);
        } else if (settings.demand() != null && settings.directOrbit() == null) {
            rate = FixedWingSegmentSpeed.attemptRate(settings, desiredSpeed > speed, rate);
            if (phase == Phase.ARREST_DESCENT && desiredSpeed > speed) rate = Math.min(1.0, rate);
        }
        speed = clamp(FixedWingSegmentSpeed.slew(speed, desiredSpeed, rate, dt), floor, requested);

        double climb = FixedWingGuidance.climbLimitRadians(settings, actualForward);
        // Only a positive altitude error raises the path, over a look-ahead of at least 12 or
        // three seconds of travel. Example: error 30 at speed 20 gives atan2(30, 60) ≈ 26.6°, then
        // the climb limit caps it.
        double desiredPitch = phase == Phase.CLIMB
                ? Math.min(climb, Math.atan2(Math.max(0.0, altitudeError), Math.max(12.0, 3.0 * Math.max(speed, horizontalSpeed))))
                : 0.0;
        // The steering point lies ahead along the course by max(12, 3·speed), offset against
        // cross, so the pull back toward the track weakens as the look-ahead grows.
        Vector3d heading = FixedWingGuidance.steer(course,
                new Vector3d(course).mul(Math.max(12.0, speed * 3.0)).sub(cross), Math.toRadians(10.0));
        // Example: height 6 sinking at 3 gives 2 s to ground, which is under 3, so the path turns
        // at 45°/s.
        double timeToGround = velocity.y < -0.25 ? Math.max(0.0, relativeHeight) / -velocity.y : Double.POSITIVE_INFINITY;
        double directionRate = Math.toRadians(timeToGround < 3.0 ? 45.0 : 25.0);
        path = rotateToward(path, withPitch(heading, desiredPitch), directionRate * dt);
        // While arresting, the path stays level but lift is aimed up to 8° (or the climb limit) to
        // stop the sink.
        Vector3d liftPath = withPitch(heading, phase == Phase.ARREST_DESCENT ? Math.min(climb, Math.toRadians(8.0)) : desiredPitch);
        Vector3d desiredNose = FixedWingGuidance.flightPathFeedback(settings, liftPath, forward,
                velocity, actualForward);
        nose = rotateToward(nose, desiredNose,
                Math.toRadians(timeToGround < 3.0 ? 45.0 : 30.0) * dt);
        // Allow extra nose-up authority only as forward speed approaches rotation speed.
        double rotation = clamp((actualForward - settings.performance().v1())
                / Math.max(0.1, vr - settings.performance().v1()), 0.0, 1.0);
        // Example: v1 15, vr 20, forward speed 17.5 gives rotation 0.5, so 4° is allowed above the
        // climb limit.
        double maximumPitch = climb + Math.toRadians(8.0) * rotation;
        if (pitch(nose) > maximumPitch) {
            // Caps the nose pitch at the limit while keeping its horizontal heading.
            nose = withPitch(horizontal(nose), maximumPitch);
        }
        return new Output(new Vector3d(path), new Vector3d(nose), speed);
    }

    /**
     * Turns from toward to by at most maximum radians and returns a new vector. The dot is clamped
     * before acos, which assumes unit inputs. For opposite vectors the axis falls back to the
     * cross product with world up, then to +x.
     */
    static Vector3d rotateToward(Vector3d from, Vector3d to, double maximum) {
        double dot = clamp(from.dot(to), -1.0, 1.0);
        double angle = Math.acos(dot);
        if (angle <= maximum || angle < 1.0e-9) return new Vector3d(to);
        if (maximum <= 0.0) return new Vector3d(from);
        Vector3d axis = new Vector3d(from).cross(to);
        if (axis.lengthSquared() < 1.0e-12) {
            axis = new Vector3d(from).cross(new Vector3d(0.0, 1.0, 0.0));
            if (axis.lengthSquared() < 1.0e-12) axis.set(1.0, 0.0, 0.0);
        }
        axis.normalize();
        return new Vector3d(from).rotateAxis(maximum, axis.x, axis.y, axis.z).normalize();
    }

    private static Vector3d horizontal(Vector3d v) {
        Vector3d result = new Vector3d(v.x, 0.0, v.z);
        // A vertical or zero input has no horizontal direction, so +x is used.
        return result.lengthSquared() > 1.0e-9 ? result.normalize() : result.set(1.0, 0.0, 0.0);
    }

    private static Vector3d withPitch(Vector3d heading, double pitch) {
        // Because the horizontal part is a unit vector, the result is a unit vector pitched by the
        // given angle.
        Vector3d result = horizontal(heading).mul(Math.cos(pitch));
        result.y = Math.sin(pitch);
        return result;
    }

    private static double pitch(Vector3d v) {
        return Math.atan2(v.y, Math.hypot(v.x, v.z));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
