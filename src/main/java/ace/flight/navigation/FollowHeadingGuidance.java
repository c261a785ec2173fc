/*
 * Steers a unit heading vector toward a desired direction under per-axis angular rate and
 * acceleration caps, carrying an angular velocity from one call to the next. Each update turns the
 * heading error into a target rate and ramps the stored rate toward it under the caps. It then
 * rotates the heading by that rate over the step and reports heading, motion and remaining error.
 * Limits projects vectors onto body pitch, yaw and roll axes built from an orientation. It scales
 * whole vectors uniformly so no axis exceeds its cap. A recovering update also damps target rates
 * that swing the heading further from body forward.
 */
package ace.flight.navigation;

import ace.flight.control.MouseFlightControlMath;

import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class FollowHeadingGuidance {
    /**
     * Current unit heading; null until the first update seeds it from Limits.forward(), and again
     * after reset().
     */
    private Vector3d direction;
    /**
     * World-space angular velocity (axis times radians per second) kept between updates and
     * mutated in place.
     */
    private final Vector3d rate = new Vector3d();

    public FollowHeadingGuidance() {
    }

    /**
     * Deep copy, so stepping the copy leaves the source's heading and rate untouched.
     */
    public FollowHeadingGuidance(FollowHeadingGuidance source) {
        this.direction = source.direction == null ? null : new Vector3d(source.direction);
        this.rate.set(source.rate);
    }

    public void reset() {
        this.direction = null;
        this.rate.zero();
    }

    public Output update(Vector3d desired, Limits limits, double deltaSeconds) {
        return update(desired, limits, deltaSeconds, false);
    }

    public Output updateRecovering(Vector3d desired, Limits limits, double deltaSeconds) {
        return update(desired, limits, deltaSeconds, true);
    }

    private Output update(Vector3d desired, Limits limits, double deltaSeconds, boolean recovering) {
        if (!desired.isFinite() || !Double.isFinite(deltaSeconds) || deltaSeconds <= 0.0) {
            throw new IllegalArgumentException("invalid_follow_heading_sample");
        }
        if (direction == null) {
            direction = new Vector3d(limits.forward()).normalize();
        }
        // A near-zero desired vector keeps the current heading as target, so the error rotation is
        // zero and the rate is only braked.
        Vector3d target = desired.lengthSquared() > 1.0E-12D ? new Vector3d(desired).normalize() : new Vector3d(direction);
        // At most 0.1 s is integrated per call; a longer gap is not caught up.
        double dt = Math.min(0.1D, deltaSeconds);
        double responseTime = limits.responseTime();
        Vector3d omega = rotation(direction, target);
        // The error rotation divided by the response time gives the rate that would close the
        // error in that time, e.g. 0.5 rad over 0.25 s asks for 2 rad/s before the rate caps.
        Vector3d targetRate = limits.limitRate(new Vector3d(omega).div(responseTime));
        if (recovering) {
            // Damp any rate that carries the heading further away from the body's forward axis.
            Vector3d correction = rotation(limits.forward(), direction);
            double angle = correction.length();
            double minimum = Math.toRadians(5.0D);
            double maximum = Math.toRadians(20.0D);
            if (angle > minimum) {
                correction.div(angle);
                double slow = targetRate.dot(correction);
                // Below 5° off forward nothing is damped; between 5° and 20° the outward rate
                // component is removed in proportion, e.g. at 12.5° progress is 0.5 and half is
                // removed; from 20° on it is removed entirely.
                double progress = Math.max(0.0D, (maximum - angle) / Math.toRadians(15.0D));
                if (slow > 0.0D) {
                    targetRate.fma(-slow * (1.0D - progress), correction);
                }
            }
        }
        // The stored rate is clamped first because the caps come from the Limits passed to this
        // call and may be lower than when the rate was built.
        limits.limitRate(rate);
        Vector3d previousRate = new Vector3d(rate);
        // Asks for the acceleration that would reach the target rate in one step, then lets Limits
        // cut it to the acceleration caps and the rate envelope.
        Vector3d acceleration = limits.limitDynamicAcceleration(
                new Vector3d(targetRate).sub(rate).div(dt), rate, dt);
        rate.fma(dt, acceleration);
        limits.limitRate(rate);
        // Reported acceleration is recomputed from the rate actually reached after the final
        // clamp, not the requested value.
        acceleration.set(rate).sub(previousRate).div(dt);
        double speed = rate.length();
        double angle = speed * dt;
        // The heading is rotated in place about the rate axis by rate times dt and renormalized
        // against drift.
        if (angle > 1.0E-12D) {
            Vector3d axis = new Vector3d(rate).normalize();
            new Quaterniond().rotationAxis(angle, axis.x, axis.y, axis.z)
                    .transform(direction)
                    .normalize();
        }
        // The error is measured after this step's rotation, so it is what remains for the next
        // call.
        return new Output(
                new Vector3d(direction),
                new Motion(rate.x, rate.y, rate.z, acceleration.x, acceleration.y, acceleration.z),
                rotation(direction, target).length());
    }

    /**
     * Returns a rotation vector: unit axis from "from" to "to" scaled by the angle in radians, or
     * zero if either input is near zero length or they already point the same way.
     */
    public static Vector3d rotation(Vector3d from, Vector3d to) {
        if (from.lengthSquared() < 1.0E-12D || to.lengthSquared() < 1.0E-12D) {
            return new Vector3d();
        }
        Vector3d start = new Vector3d(from).normalize();
        Vector3d end = new Vector3d(to).normalize();
        Vector3d cross = new Vector3d(start).cross(end);
        double sine = cross.length();
        double cosine = Math.max(-1.0D, Math.min(1.0D, start.dot(end)));
        if (sine > 1.0E-9D) {
            // The cross product's length is the sine, so rescaling by atan2(sine, cosine)/sine
            // sets its length to the angle; (1,0,0) to (0,1,0) gives (0,0,π/2).
            return cross.mul(Math.atan2(sine, cosine) / sine);
        }
        if (cosine > 0.0D) {
            return new Vector3d();
        }
        // Opposite vectors: pick any axis perpendicular to the start direction.
        cross.set(0.0D, 1.0D, 0.0D).fma(-start.y, start);
        if (cross.lengthSquared() < 1.0E-12D) {
            cross.set(1.0D, 0.0D, 0.0D).fma(-start.x, start);
        }
        return cross.normalize(Math.PI);
    }

    /**
     * Angular rate and acceleration as plain components; the constructor rejects any non-finite
     * value.
     */
    public record Motion(
            double rateX,
            double rateY,
            double rateZ,
            double accelerationX,
            double accelerationY,
            double accelerationZ) {
        /**
         * Compared by equality during direction validation to tell whether any follow-turn motion
         * is present.
         */
        public static final Motion ZERO = new Motion(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

        public Motion {
            if (!Double.isFinite(rateX) || !Double.isFinite(rateY) || !Double.isFinite(rateZ)
                    || !Double.isFinite(accelerationX) || !Double.isFinite(accelerationY)
                    || !Double.isFinite(accelerationZ)) {
                throw new IllegalArgumentException("invalid_follow_motion");
            }
        }

        public Vector3d rate() {
            return new Vector3d(rateX, rateY, rateZ);
        }

        public Vector3d acceleration() {
            return new Vector3d(accelerationX, accelerationY, accelerationZ);
        }
    }

    public record Output(Vector3d direction, Motion motion, double errorRadians) {
    }

    /**
     * Per-axis turn caps for one orientation, with pitch, yaw and roll axes expressed in world
     * space.
     */
    public static final class Limits {
        private final Vector3d pitch;
        private final Vector3d yaw;
        private final Vector3d roll;
        private final Vector3d rates;
        private final Vector3d accelerations;
        private final double responseTime;
        private final Vector3d measuredRate;

        public Limits(NavigationControllerSettings.MouseFlight settings, Quaterniond orientation,
                double rateScale) {
            this(settings, orientation, rateScale, null);
        }

        public Limits(NavigationControllerSettings.MouseFlight settings, Quaterniond orientation,
                double rateScale, Vector3d measuredWorldRate) {
            if (measuredWorldRate != null && !measuredWorldRate.isFinite()) {
                throw new IllegalArgumentException("invalid_follow_measured_rate");
            }
            this.measuredRate = measuredWorldRate == null ? null : new Vector3d(measuredWorldRate);
            Direction body = settings.bodyForward().direction();
            // Roll is the body forward with its vertical step dropped, yaw is world up, and pitch
            // is their cross product; all three are then rotated by the orientation.
            roll = new Vector3d(body.getStepX(), 0.0D, body.getStepZ());
            yaw = new Vector3d(0.0D, 1.0D, 0.0D);
            pitch = new Vector3d(roll).cross(yaw);
            orientation.transform(pitch);
            orientation.transform(yaw);
            orientation.transform(roll);
            // Only rates are multiplied by rateScale; acceleration caps stay as configured, and
            // negative or non-finite values throw.
            rates = new Vector3d(settings.maxPitchVelocity(), settings.maxYawVelocity(),
                    settings.maxRollVelocity()).mul(rateScale);
            accelerations = new Vector3d(settings.maxPitchAcceleration(), settings.maxYawAcceleration(),
                    settings.maxRollAcceleration());
            if (!rates.isFinite() || !accelerations.isFinite()
                    || Math.min(rates.x, Math.min(rates.y, rates.z)) < 0.0D
                    || Math.min(accelerations.x, Math.min(accelerations.y, accelerations.z)) < 0.0D) {
                throw new IllegalArgumentException("invalid_follow_turn_limits");
            }
            // The slower of the pitch and yaw responses sets a single response time for the whole
            // heading.
            this.responseTime = Math.max(response(settings.mousePitch(), rates.x, accelerations.x),
                    response(settings.mouseYaw(), rates.y, accelerations.y));
        }

        /**
         * Example: kp 4 and kd 1 give feedback max(0.5, 0.25) = 0.5; rate 2 with acceleration 8
         * gives ramp 0.25, so 0.25 is returned; results are kept within 0.05 to 1.
         */
        private static double response(NavigationControllerSettings.Pd axis, double rate, double acceleration) {
            double feedback = axis.kp() > 1.0E-9D
                    ? Math.max(1.0D / Math.sqrt(axis.kp()), axis.kd() / axis.kp())
                    : 1.0D;
            double ramp = acceleration > 1.0E-9D ? rate / acceleration : feedback;
            return Math.max(0.05D, Math.min(1.0D, Math.min(feedback, ramp)));
        }

        public double responseTime() {
            return responseTime;
        }

        public double minimumPointingRate() {
            return Math.min(rates.x, rates.y);
        }

        /**
         * Turn distance plus distance flown while ramping; speed 10, minimum rate 1, minimum
         * acceleration 2 and response 0.25 give 20 + 10·0.5 = 25, never below 2, and 0 when a cap
         * is near zero.
         */
        public double planningRadius(double speed) {
            double minimumRate = minimumPointingRate();
            double minimumAcceleration = Math.min(accelerations.x, accelerations.y);
            if (minimumRate <= 1.0E-9D || minimumAcceleration <= 1.0E-9D) {
                return 0.0D;
            }
            double turn = speed / (0.5D * minimumRate);
            double rampTime = Math.max(2.0D * responseTime, minimumRate / minimumAcceleration);
            return Math.max(2.0D, turn + speed * rampTime);
        }

        public Vector3d forward() {
            return new Vector3d(roll);
        }

        /**
         * Scales the argument in place and returns it, keeping its direction.
         */
        public Vector3d limitRate(Vector3d rateVector) {
            return limit(rateVector, rates);
        }

        public Vector3d limitAcceleration(Vector3d acceleration) {
            return limit(acceleration, accelerations);
        }

        /**
         * After the plain acceleration caps, each axis with a nonzero request is checked against
         * the rate envelope from the planned rate, and from the measured rate if given. The
         * smaller allowance wins. The lowest ratio across axes scales the whole vector, never up
         * and never below zero.
         */
        public Vector3d limitDynamicAcceleration(Vector3d acceleration, Vector3d currentRate, double dt) {
            limitAcceleration(acceleration);
            double factor = 1.0D;
            Vector3d[] axes = {pitch, yaw, roll};
            for (int index = 0; index < axes.length; index++) {
                double requested = acceleration.dot(axes[index]);
                if (Math.abs(requested) < 1.0E-12D) {
                    continue;
                }
                double maximum = rates.get(index);
                double axisRate = currentRate.dot(axes[index]);
                double allowed = envelope(requested, axisRate, maximum, dt);
                if (measuredRate != null) {
                    double measured = envelope(requested, measuredRate.dot(axes[index]), maximum, dt);
                    if (Math.abs(measured) < Math.abs(allowed)) {
                        allowed = measured;
                    }
                }
                factor = Math.min(factor, allowed / requested);
            }
            return acceleration.mul(Math.max(0.0D, factor));
        }

        // Acceleration that keeps the axis rate within its maximum over this step and the next.
        private static double envelope(double requested, double currentRate, double maximum, double dt) {
            // A current rate already past the cap is first clamped to it, then the limit is
            // applied again from the rate predicted after one step.
            currentRate = Math.max(-maximum, Math.min(maximum, currentRate));
            double step = MouseFlightControlMath.limitAngularVelocity(
                    requested, currentRate, maximum, dt);
            return MouseFlightControlMath.limitAngularVelocity(
                    step, currentRate + step * dt, maximum, dt);
        }

        /**
         * One shared factor keeps every body-axis component within its cap, e.g. a pitch component
         * of 3 against a cap of 1 scales the vector by 1/3.
         */
        private Vector3d limit(Vector3d vector, Vector3d maximum) {
            double factor = 1.0D;
            factor = scale(factor, vector.dot(pitch), maximum.x);
            factor = scale(factor, vector.dot(yaw), maximum.y);
            factor = scale(factor, vector.dot(roll), maximum.z);
            return vector.mul(factor);
        }

        private static double scale(double current, double component, double maximum) {
            return Math.abs(component) > 1.0E-12D ? Math.min(current, maximum / Math.abs(component)) : current;
        }

        /**
         * Largest rate about the given axis that keeps each body-axis share within its cap; rates
         * 1 and 2 on an axis midway between pitch and yaw give min(1.414, 2.83) = 1.414. It
         * returns 0 for a zero or unconstrained axis.
         */
        public double rateAlong(Vector3d direction) {
            if (direction.lengthSquared() < 1.0E-12D) {
                return 0.0D;
            }
            Vector3d unit = new Vector3d(direction).normalize();
            double result = Double.POSITIVE_INFINITY;
            double[] components = {unit.dot(pitch), unit.dot(yaw), unit.dot(roll)};
            double[] maximums = {rates.x, rates.y, rates.z};
            for (int index = 0; index < 3; index++) {
                if (Math.abs(components[index]) > 1.0E-9D) {
                    result = Math.min(result, maximums[index] / Math.abs(components[index]));
                }
            }
            return Double.isFinite(result) ? result : 0.0D;
        }
    }
}
