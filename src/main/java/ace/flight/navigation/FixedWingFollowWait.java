/*
 * Decides, one sample at a time, whether a fixed-wing aircraft following a target should switch to
 * a holding orbit over a slow target, and when it should leave that orbit. update checks its
 * inputs first. It then counts how long the target has stayed continuously slow (below 0.8 of
 * minimum speed) or continuously moving (above 1.1 of it). Entering or leaving the orbit, or an
 * interrupted sample stream, clears those counts. The returned Plan carries the orbit center,
 * radius and turn direction.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingFollowWait {
    /**
     * The compact constructor and the accessor both copy center, so a Plan never shares its vector
     * with this tracker or with whoever reads the plan.
     */
    record Plan(boolean waiting, boolean changed, Vector3d center, double radius, boolean clockwise, String phase) {
        Plan {
            center = center == null ? null : new Vector3d(center);
        }
        public Vector3d center() {
            return center == null ? null : new Vector3d(center);
        }
    }

    /**
     * NaN makes the first update's dt non-finite, so the first sample is always treated as
     * interrupted.
     */
    private double time = Double.NaN;
    private double slowSeconds;
    private double movingSeconds;
    /**
     * Valid reset counts are at least 0, so -1 also marks the first sample as interrupted.
     */
    private int trajectoryResets = -1;
    private boolean previousSlow;
    private boolean previousMoving;
    private boolean waiting;
    private boolean clockwise = true;
    private Vector3d center;
    private double radius;

    FixedWingFollowWait() {}
    FixedWingFollowWait(FixedWingFollowWait other) {
        time = other.time;
        slowSeconds = other.slowSeconds;
        movingSeconds = other.movingSeconds;
        trajectoryResets = other.trajectoryResets;
        previousSlow = other.previousSlow;
        previousMoving = other.previousMoving;
        waiting = other.waiting;
        clockwise = other.clockwise;
        radius = other.radius;
        center = other.center == null ? null : new Vector3d(other.center);
    }

    Plan update(Vector3d target, Vector3d position, Vector3d forward, double now,
            double minimumSpeed, double requestedRadius, double targetSpeed,
            double sampleInterval, int resets, double captureRadius) {
        if (target == null || position == null || forward == null || !target.isFinite() || !position.isFinite()
                || !forward.isFinite() || !Double.isFinite(now) || !Double.isFinite(minimumSpeed) || minimumSpeed <= 0.0
                || !Double.isFinite(requestedRadius) || requestedRadius <= 0.0 || !Double.isFinite(targetSpeed)
                || targetSpeed < 0.0 || !Double.isFinite(sampleInterval) || sampleInterval < 0.0 || resets < 0
                || !Double.isFinite(captureRadius) || captureRadius < 0.0) {
            throw new IllegalArgumentException("invalid_fixed_wing_follow_wait_sample");
        }
        double dt = now - time;
        // A gap over one second, a clock that runs backwards, or a changed reset count discards
        // the accumulated slow and moving time.
        boolean interrupted = !Double.isFinite(dt) || dt < 0.0 || dt > 1.0 || trajectoryResets != resets;
        if (interrupted) {
            dt = 0.0;
            movingSeconds = 0.0;
            slowSeconds = 0.0;
            previousMoving = false;
            previousSlow = false;
        }
        time = now;
        trajectoryResets = resets;
        // Speeds between 0.8 and 1.1 of the minimum count as neither slow nor moving, so both
        // timers drop to zero. For example, with a minimum of 20, slow is below 16 and moving is
        // above 22.
        boolean slow = targetSpeed < 0.8 * minimumSpeed;
        boolean moving = targetSpeed > 1.1 * minimumSpeed;
        // Time grows only when the previous sample was also slow, and the first slow sample starts
        // at zero. With 0.05 s samples, reaching 1 s takes 21 consecutive slow samples.
        slowSeconds = slow ? previousSlow ? slowSeconds + dt : 0.0 : 0.0;
        movingSeconds = moving ? previousMoving ? movingSeconds + dt : 0.0 : 0.0;
        previousSlow = slow;
        previousMoving = moving;

        boolean changed = false;
        // While waiting, center is non-null, because it is set on entry and cleared on exit.
        if (waiting) {
            // Leave the holding orbit once the target moves off steadily or drifts too far from the orbit center.
            double drift = Math.hypot(target.x - center.x, target.z - center.z);
            // Example: with radius 40 and minimum speed 20, the drift limit is max(80, 100) = 100.
            if (movingSeconds >= 1.0 || drift > Math.max(2.0 * radius, minimumSpeed * 5.0)) {
                waiting = false;
                center = null;
                changed = true;
                resetCredit();
            }
        } else {
            // Start orbiting over a target that has stayed slow while the aircraft is close to it.
            double distance = Math.hypot(target.x - position.x, target.z - position.z);
            // A sampleInterval of 0.8 demands 1.6 s of slowness. With a requested radius of 40 and
            // a minimum of 20, the aircraft must be within max(80, 60) = 80 horizontally.
            if (slowSeconds >= Math.max(1.0, 2.0 * sampleInterval)
                    && distance <= Math.max(2.0 * requestedRadius, minimumSpeed * 3.0)) {
                waiting = true;
                changed = true;
                radius = requestedRadius;
                // The center takes the target's horizontal position but keeps the aircraft's
                // current altitude.
                center = new Vector3d(target.x, position.y, target.z);
                clockwise = clockwise(target, position, forward, captureRadius);
                resetCredit();
            }
        }
        // changed is true only on the sample that enters or leaves the orbit. radius keeps its
        // last value after leaving.
        return new Plan(waiting, changed, center, radius, clockwise,
                waiting ? "follow_waiting" : "follow_tracking");
    }

    private void resetCredit() {
        movingSeconds = 0.0;
        slowSeconds = 0.0;
        previousMoving = false;
        previousSlow = false;
    }

    // Chooses the orbit direction from the side the current heading passes the target on; defaults to clockwise.
    private static boolean clockwise(Vector3d target, Vector3d position, Vector3d forward, double captureRadius) {
        double x = position.x - target.x;
        double z = position.z - target.z;
        if (Math.hypot(x, z) <= Math.max(1e-9, captureRadius * 0.01) || Math.hypot(forward.x, forward.z) < 1e-9) {
            return true;
        }
        // This is the vertical component of forward crossed with the offset. Example: target at
        // origin, position (10, 0, 0), forward (0, 0, 1) gives 10, so clockwise. A zero result
        // also picks clockwise.
        return -z * forward.x + x * forward.z >= 0.0;
    }
}
