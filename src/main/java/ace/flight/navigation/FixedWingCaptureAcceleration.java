/*
 * Decides how much forward acceleration a fixed-wing may use while capturing a course line without
 * pushing its track out of tolerance or forcing a heading correction. restoration checks its
 * inputs, then builds a prediction horizon from the response and heading-stop times. It uses
 * quietWithPending to keep the bank of the planned stopping turn within half a degree, and safe to
 * keep the predicted cross-track and lateral speed within tolerance. When the requested value
 * fails either check, it bisects for the largest value that passes, over 32 steps.
 * measuredAcceleration and brakingTarget are separate helpers: one gives the change in speed
 * between two snapshots, the other raises a braking target toward the capture speed.
 */
package ace.flight.navigation;

import java.util.Objects;

import org.joml.Vector3d;

final class FixedWingCaptureAcceleration
{
    private FixedWingCaptureAcceleration()
    {
    }

    /**
     * acceleration is the permitted rate, zero when none is allowed; attainedSpeed is the speed
     * the plan may take as already reached, either commanded or raised to min(actual, target).
     */
    record Restoration(double acceleration, double attainedSpeed)
    {
    }

    static double limit(FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross,
        Vector3d velocity, Vector3d forward, Vector3d previousTarget, double headingRate,
        double commanded, double target, double tolerance, double requested)
    {
        return restoration(settings, course, cross, velocity, forward, previousTarget, headingRate,
            commanded, target, tolerance, requested).acceleration();
    }

    static Restoration restoration(FixedWingGuidance.Settings settings, Vector3d course, Vector3d cross,
        Vector3d velocity, Vector3d forward, Vector3d previousTarget, double headingRate,
        double commanded, double target, double tolerance, double requested)
    {
        // Only horizontal ground speed counts; base, the higher of this and commanded, is the
        // speed that any increase is measured from.
        double actual = Math.hypot(velocity.x, velocity.z);
        double base = Math.max(actual, commanded);
        double attained = commanded;
        FixedWingExecutionBudget.Limits execution = settings.execution();
        FixedWingExecutionBudget.HeadingStopping stopping = execution.headingStopping();
        // Any of these grants no acceleration: nothing requested, a target not above commanded, no
        // execution budget, a turning aircraft with no heading-stop model, or a non-finite input
        // (summing the inputs catches any NaN or infinity in one test).
        if (requested <= 0.0D || target <= commanded || !execution.available()
            || !stopping.available() && Math.abs(headingRate) > 1.0e-9D
            || !Double.isFinite(actual + base + target + tolerance + requested + headingRate)) {
            return new Restoration(0.0D, attained);
        }
        // The horizon is the longest of the capture response at current and at target speed, the
        // segment speed response and the time to stop the current heading rate, so the prediction
        // covers whichever settles last.
        double response = Math.max(FixedWingRunwayCapture.responseSeconds(settings, actual),
            FixedWingRunwayCapture.responseSeconds(settings, target));
        double duration = stopping.stopSeconds(headingRate);
        double horizon = Math.max(response, Math.max(FixedWingSegmentSpeed.responseSeconds(settings), duration));
        // Takes the smaller lateral limit of the two speeds, so the check uses the stricter one.
        double lateralAcceleration = Math.min(FixedWingRunwayCapture.lateralLimit(settings, actual),
            FixedWingRunwayCapture.lateralLimit(settings, target));
        if (!Double.isFinite(horizon + lateralAcceleration) || horizon <= 0.0D || lateralAcceleration <= 1.0e-9D) {
            return new Restoration(0.0D, attained);
        }
        // side is the course turned a quarter turn in the horizontal plane; the lateral values
        // below are signed along it.
        Vector3d side = new Vector3d(-course.z, 0.0D, course.x);
        Vector3d nose = horizontal(forward);
        Vector3d reference = horizontal(previousTarget);
        // Without a usable horizontal nose or previous-target direction, there is nothing to
        // project the speed increase along.
        if (nose == null || reference == null) {
            return new Restoration(0.0D, attained);
        }
        double lateral = velocity.dot(side);
        double pending = previousTarget.dot(side);
        double signedCross = cross.dot(side);
        double closing = Math.max(0.0D, velocity.dot(course));
        // rotating is the time the turn takes to brake to zero after the delay; angle and
        // integrated are the heading change and its time integral over the delay and that linear
        // ramp-down. E.g. rate 0.1, delay 0.2 and rotating 0.4 give angle 0.1*(0.2+0.2)=0.04.
        double rotating = Math.abs(headingRate) > 1.0e-9D
            ? Math.abs(headingRate) / Math.max(1.0e-9D, stopping.braking(headingRate)) : 0.0D;
        double delay = stopping.delaySeconds();
        double angle = headingRate * (delay + rotating * 0.5D);
        double integrated = headingRate * (delay * delay * 0.5D + delay * rotating + rotating * rotating / 3.0D)
            + angle * Math.max(0.0D, horizon - duration);
        // Both the nose and the previous-target direction are tried, since the added speed may act
        // along either one.
        double[] directions = {nose.dot(side), reference.dot(side)};
        double[] laterals = {lateral, pending};
        // If the aircraft already flies faster than commanded, taking min(actual, target) as the
        // new commanded speed is checked first, e.g. commanded 40, actual 45 and target 50 propose
        // 45.
        double proposed = Math.min(actual, target);
        double pendingBase = Double.NaN;
        if (proposed > commanded) {
            // The third lateral entry is the sideways speed the previous target would carry at the
            // proposed speed.
            double[] combined = {lateral, pending, proposed * reference.dot(side)};
            if (!quietWithPending(settings, course, cross, velocity, nose, reference,
                headingRate, base, actual, target, horizon, 0.0D, proposed)
                || !safe(0.0D, base, actual, target, tolerance, cross.length(), signedCross, actual,
                horizon, lateralAcceleration, angle, integrated, combined, directions)) {
                // If the faster speed is not both quiet and safe, nothing is granted and attained
                // stays at commanded.
                return new Restoration(0.0D, commanded);
            }
            attained = proposed;
            laterals = combined;
            // From here closing uses the real speed, and the pending base becomes the proposal, so
            // later stop plans start from it.
            closing = actual;
            pendingBase = proposed;
        }
        // If base already reaches the target, or the heading is not quiet even with zero added
        // acceleration, only the attained speed is returned.
        if (target <= base || !quietWithPending(settings, course, cross, velocity, nose, reference,
            headingRate, base, actual, target, horizon, 0.0D, pendingBase)) {
            return new Restoration(0.0D, attained);
        }
        if (!quietWithPending(settings, course, cross, velocity, nose, reference, headingRate,
            base, actual, target, horizon, requested, pendingBase)) {
            // bisect for the largest acceleration that keeps the heading quiet
            double low = 0.0D;
            double high = requested;
            // low starts at zero, which passed just above, and only moves to candidates that pass,
            // so requested ends within requested/2^32 of the boundary and never above the original
            // request.
            for (int i = 0; i < 32; i++) {
                double candidate = (low + high) * 0.5D;
                if (quietWithPending(settings, course, cross, velocity, nose, reference, headingRate,
                    base, actual, target, horizon, candidate, pendingBase)) {
                    low = candidate;
                } else {
                    high = candidate;
                }
            }
            requested = low;
        }
        // Zero added acceleration must itself be safe; otherwise the current state already breaks
        // tolerance and no rate is granted.
        if (!safe(0.0D, base, actual, target, tolerance, cross.length(), signedCross, closing,
            horizon, lateralAcceleration, angle, integrated, laterals, directions)) {
            return new Restoration(0.0D, attained);
        }
        if (safe(requested, base, actual, target, tolerance, cross.length(), signedCross, closing,
            horizon, lateralAcceleration, angle, integrated, laterals, directions)) {
            return new Restoration(requested, attained);
        }
        // bisect for the largest acceleration that stays within the lateral tolerance
        double lo = 0.0D;
        double hi = requested;
        for (int i = 0; i < 32; i++) {
            double rate = (lo + hi) * 0.5D;
            if (safe(rate, base, actual, target, tolerance, cross.length(), signedCross, closing,
                horizon, lateralAcceleration, angle, integrated, laterals, directions)) {
                lo = rate;
            } else {
                hi = rate;
            }
        }
        // lo only ever holds a rate that passed safe, starting from zero, which passed above.
        return new Restoration(lo, attained);
    }

    /**
     * Projects the speed increase over the horizon as any shortfall of actual below base, plus
     * acceleration capped at the gap left to target. E.g. base 40, actual 38, target 50, rate 2
     * and horizon 3 give 2+min(10, 6)=8.
     */
    private static boolean safe(double rate, double base, double actual, double target, double tolerance,
        double crossLength, double cross, double closing, double horizon, double acceleration,
        double angle, double integrated, double[] laterals, double[] directions)
    {
        double increase = Math.max(0.0D, base - actual)
            + Math.min(Math.max(0.0D, target - base), rate * horizon);
        double nextClosing = closing + increase;
        double lateralTolerance = FixedWingRunwayCapture.lateralTolerance(tolerance, closing);
        // If the current cross-track is already outside tolerance, no rate can pass.
        if (crossLength > tolerance) {
            return false;
        }
        // Every combination of starting lateral speed, direction, and without or with the heading
        // stop (yaw 0 or 1) must pass; a single failure rejects the rate.
        for (double lateral : laterals) {
            for (double direction : directions) {
                double next = lateral + increase * direction;
                double drift = cross + lateral * horizon + 0.5D * increase * direction * horizon;
                for (int yaw = 0; yaw < 2; yaw++) {
                    double stoppedLateral = next - yaw * nextClosing * angle;
                    double responseCross = drift - yaw * nextClosing * integrated;
                    // Adds the distance needed to brake stoppedLateral to zero at the lateral
                    // limit, v²/(2a), in the direction of that speed, e.g. lateral speed 2 at
                    // acceleration 1 adds 2.
                    double stoppedCross = responseCross + Math.copySign(
                        stoppedLateral * stoppedLateral / (2.0D * acceleration), stoppedLateral);
                    // Lateral speed is held to a tolerance that depends on closing speed, and both
                    // positions to the cross tolerance, each with a 1e-9 margin for rounding.
                    if (!Double.isFinite(stoppedCross + stoppedLateral)
                        || Math.abs(stoppedLateral) > lateralTolerance + 1.0e-9D
                        || Math.max(Math.abs(responseCross), Math.abs(stoppedCross))
                        > tolerance + 1.0e-9D) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * For each direction, predicts the velocity and cross-track after the increase and plans the
     * capture stop; the stop plan's speed is pendingBase plus the increase when pendingBase is
     * finite, and the predicted ground speed when it is NaN.
     */
    private static boolean quietWithPending(FixedWingGuidance.Settings settings, Vector3d course,
        Vector3d cross, Vector3d velocity, Vector3d nose, Vector3d reference, double headingRate,
        double base, double actual, double target, double horizon, double acceleration, double pendingBase)
    {
        double increase = Math.max(0.0D, base - actual)
            + Math.min(Math.max(0.0D, target - base), acceleration * horizon);
        Vector3d side = new Vector3d(-course.z, 0.0D, course.x);
        for (Vector3d direction : new Vector3d[] {nose, reference}) {
            Vector3d predicted = new Vector3d(velocity).fma(increase, direction);
            Vector3d futureCross = new Vector3d(cross).fma(
                0.5D * increase * direction.dot(side) * horizon, side);
            double speed = Math.hypot(predicted.x, predicted.z);
            FixedWingCaptureStopping.Plan stop = FixedWingCaptureStopping.plan(settings,
                Double.isFinite(pendingBase) ? pendingBase + increase : speed, course, futureCross,
                predicted, headingRate, reference);
            double bank = Math.atan2(speed * stop.rate(), settings.gravity());
            if (!Double.isFinite(bank) || Math.abs(bank) > Math.toRadians(0.5D)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the change in 3D speed magnitude per second between two snapshots, so a change of
     * direction alone counts as zero. E.g. speeds 30 then 30.5 over dt 0.05 give 10. It returns 0
     * across dimensions or structures, for dt outside (0, 0.25], or when the physics-time gap
     * differs from dt by more than 1e-7.
     */
    static double measuredAcceleration(NavigationVehicleStateSnapshot previous,
        NavigationVehicleStateSnapshot current, double dt)
    {
        if (previous == null || current == null || !previous.available() || !current.available()
            || !Objects.equals(previous.dimensionId(), current.dimensionId())
            || !Objects.equals(previous.structureId(), current.structureId())
            || !Double.isFinite(dt) || dt <= 0.0D || dt > 0.25D) {
            return 0.0D;
        }
        double gap = current.physicsTimeSeconds() - previous.physicsTimeSeconds();
        if (!Double.isFinite(gap) || previous.physicsTimeSeconds() < 0.0D || gap <= 0.0D
            || gap > 0.25D || Math.abs(gap - dt) > 1.0e-7D) {
            return 0.0D;
        }
        double before = Math.sqrt(previous.worldVelocityX() * previous.worldVelocityX()
            + previous.worldVelocityY() * previous.worldVelocityY()
            + previous.worldVelocityZ() * previous.worldVelocityZ());
        double now = Math.sqrt(current.worldVelocityX() * current.worldVelocityX()
            + current.worldVelocityY() * current.worldVelocityY()
            + current.worldVelocityZ() * current.worldVelocityZ());
        return Double.isFinite(before + now) ? (now - before) / dt : 0.0D;
    }

    /**
     * Acts only when slowing toward a target at or above captureTarget and the projected speed
     * actual + acceleration*response would fall below captureTarget. It then raises the target to
     * captureTarget - acceleration*response, capped by commanded and ceiling. E.g. commanded 50,
     * target 42, captureTarget 40, actual 41, acceleration -2, response 2: 37 < 40, so the result
     * is 44 when ceiling is large.
     */
    static double brakingTarget(double commanded, double target, double actual, double acceleration,
        double captureTarget, double response, double ceiling)
    {
        if (target >= commanded || target < captureTarget - 1.0e-9D
            || acceleration >= 0.0D || response <= 0.0D
            || !Double.isFinite(commanded + target + actual + acceleration + captureTarget + response)
            || Double.isNaN(ceiling)
            || actual + acceleration * response >= captureTarget) {
            return target;
        }
        return Math.min(Math.min(commanded, ceiling),
            Math.max(target, captureTarget - acceleration * response));
    }

    /**
     * Returns the unit horizontal direction, or null for null, non-finite or nearly zero
     * horizontal input; restoration treats null as no acceleration.
     */
    private static Vector3d horizontal(Vector3d value)
    {
        return value == null || !Double.isFinite(value.x + value.z) || Math.hypot(value.x, value.z) < 1.0e-9D
            ? null : new Vector3d(value.x, 0.0D, value.z).normalize();
    }
}
