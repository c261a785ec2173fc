/*
 * Builds a velocity field that steers a vehicle onto a circle of given radius around a centre, in
 * a plane set by a unit normal, and turns it into per-tick guidance. Command holds and validates
 * the orbit. field maps any position to a desired velocity. sample evaluates the field at the
 * vehicle, differentiates it numerically along the vehicle's velocity to get an acceleration, and
 * builds a direction command according to the mode. limitVelocity shrinks the command's speed so
 * the field fits per-axis limits, and directionDerivative reuses a Sample to get the turn rate of
 * the field's direction.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

public final class CreativeOrbitGuidance {
    private CreativeOrbitGuidance() {
    }

    /**
     * Both values must be finite and non-negative; zero is accepted.
     */
    public record Limits(double angularSpeed, double angularAcceleration) {
        public Limits {
            if (!Double.isFinite(angularSpeed) || angularSpeed < 0.0
                    || !Double.isFinite(angularAcceleration) || angularAcceleration < 0.0) {
                throw new IllegalArgumentException("invalid_direct_orbit_limits");
            }
        }
    }
    /**
     * Each component must be finite; NONE is the zero demand the shorter Command constructors use.
     */
    public record TurnDemand(double x, double y, double z) {
        public static final TurnDemand NONE = new TurnDemand(0, 0, 0);
        public TurnDemand {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("invalid_orbit_turn_demand");
            }
        }
    }
    /**
     * fixedYawRadians may be null; a non-null value must be finite.
     */
    public record AutomaticAxes(boolean pitch, boolean yaw, Double fixedYawRadians) {
        public static final AutomaticAxes NONE = new AutomaticAxes(false, false, null);
        public AutomaticAxes {
            if (fixedYawRadians != null && !Double.isFinite(fixedYawRadians)) {
                throw new IllegalArgumentException("invalid_orbit_fixed_yaw");
            }
        }
    }

    public enum Mode {FIXED_WING, FOLLOW_TERMINAL, CUSTOM}

    /**
     * Orbit centre (x, y, z), radius, direction of travel, target speed and throttle, with the
     * plane normal stored as a unit vector by the compact constructor.
     */
    public record Command(
            double x,
            double y,
            double z,
            double radius,
            boolean clockwise,
            double speed,
            double throttle,
            Limits limits,
            double normalX,
            double normalY,
            double normalZ,
            Mode mode,
            boolean turning,
            double velocityScale,
            TurnDemand turnDemand,
            AutomaticAxes automaticAxes
    ) {
        /**
         * Keeps the given plane and mode, with velocityScale 1 and no turn demand or automatic
         * axes.
         */
        public Command(
                double x,
                double y,
                double z,
                double radius,
                boolean clockwise,
                double speed,
                double throttle,
                Limits limits,
                double normalX,
                double normalY,
                double normalZ,
                Mode mode,
                boolean turning
        ) {
            this(x, y, z, radius, clockwise, speed, throttle, limits, normalX, normalY, normalZ,
                    mode, turning, 1, TurnDemand.NONE, AutomaticAxes.NONE);
        }

        /**
         * A horizontal fixed-wing orbit with normal (0, 1, 0), FIXED_WING mode and turning true,
         * plus the same defaults as the longer form.
         */
        public Command(
                double x,
                double y,
                double z,
                double radius,
                boolean clockwise,
                double speed,
                double throttle,
                Limits limits
        ) {
            this(x, y, z, radius, clockwise, speed, throttle, limits, 0, 1, 0, Mode.FIXED_WING, true,
                    1, TurnDemand.NONE, AutomaticAxes.NONE);
        }

        /**
         * Every constructor and with* copy ends here, so each Command passes these checks;
         * velocityScale must lie in (0, 1].
         */
        public Command {
            if (!Double.isFinite(velocityScale) || velocityScale <= 0 || velocityScale > 1
                    || turnDemand == null || automaticAxes == null) {
                throw new IllegalArgumentException("invalid_orbit_velocity_scale");
            }
            double planeLength = Math.hypot(Math.hypot(normalX, normalY), normalZ);
            if (!Double.isFinite(planeLength) || planeLength < 1.0E-12 || mode == null) {
                throw new IllegalArgumentException("invalid_direct_orbit_plane");
            }
            // Reassigning the parameters before the implicit field assignment stores the unit
            // normal, e.g. (0, 2, 0) becomes (0, 1, 0).
            normalX /= planeLength;
            normalY /= planeLength;
            normalZ /= planeLength;
            // FIXED_WING only accepts an upward normal after normalization, so a (0, -1, 0) plane
            // is rejected.
            if (mode == Mode.FIXED_WING && (Math.abs(normalX) > 1.0E-9 || Math.abs(normalY - 1.0) > 1.0E-9
                    || Math.abs(normalZ) > 1.0E-9)) {
                throw new IllegalArgumentException("fixed_wing_direct_orbit_plane");
            }
            // radius must be positive because field divides by it; speed may be zero; throttle
            // must be in (0, 1].
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Double.isFinite(radius) || radius <= 0.0
                    || !Double.isFinite(speed) || speed < 0.0
                    || !Double.isFinite(throttle) || throttle <= 0.0 || throttle > 1.0
                    || limits == null) {
                throw new IllegalArgumentException("invalid_direct_orbit");
            }
        }

        /**
         * Returns a fresh vector on each call, so callers may mutate it.
         */
        public Vector3d normal() {
            return new Vector3d(this.normalX, this.normalY, this.normalZ);
        }

        /**
         * Validation runs again, so a negative or non-finite speed throws here.
         */
        public Command withSpeed(double speed) {
            return new Command(this.x, this.y, this.z, this.radius, this.clockwise, speed,
                    this.throttle, this.limits, this.normalX, this.normalY, this.normalZ,
                    this.mode, this.turning, this.velocityScale, this.turnDemand, this.automaticAxes);
        }

        public Command withLimits(Limits limits) {
            return new Command(this.x, this.y, this.z, this.radius, this.clockwise, this.speed,
                    this.throttle, limits, this.normalX, this.normalY, this.normalZ,
                    this.mode, this.turning, this.velocityScale, this.turnDemand, this.automaticAxes);
        }

        public Command withGeneralLimits(double velocityScale, TurnDemand demand) {
            return new Command(this.x, this.y, this.z, this.radius, this.clockwise, this.speed,
                    this.throttle, this.limits, this.normalX, this.normalY, this.normalZ,
                    this.mode, this.turning, velocityScale, demand, this.automaticAxes);
        }

        public Command withAutomaticAxes(AutomaticAxes axes) {
            return new Command(this.x, this.y, this.z, this.radius, this.clockwise, this.speed,
                    this.throttle, this.limits, this.normalX, this.normalY, this.normalZ,
                    this.mode, this.turning, this.velocityScale, this.turnDemand, axes);
        }

        /**
         * Returns speed unchanged; field and limitVelocity read the speed through this method.
         */
        public double feasibleSpeed() {
            return speed;
        }
    }

    /**
     * velocity is the field's desired velocity at position, acceleration its change along the
     * vehicle's velocity, radial the unit in-plane direction from the centre, and distance the
     * in-plane distance to it.
     */
    public record Sample(
            Vector3d velocity,
            Vector3d acceleration,
            Vector3d radial,
            double distance,
            NavigationControlCommand.Direction direction,
            CreativeOrbitGuidance.Command command,
            Vector3d position
    ) {
    }

    /**
     * Evaluates the field at the vehicle and converts it with worldToBody. Each axis is then
     * compared with its positive or negative limit times velocityScale. Field output is
     * proportional to feasibleSpeed, so scaling speed by the smallest ratio brings that axis
     * exactly to its limit. For example, a body x component of 20 with positive.x 10 and
     * velocityScale 1 halves the speed.
     */
    public static Command limitVelocity(Command command, NavigationVehicleStateSnapshot vehicle, Vector3d positive, Vector3d negative) {
        Vector3d velocity = field(command, new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ()));
        Vector3d local = vehicle.worldToBody(velocity.x, velocity.y, velocity.z);
        double scale = 1.0;
        for (int axis = 0; axis < 3; ++axis) {
            double component = local.get(axis);
            // Near-zero components are skipped so they cannot produce a huge ratio; the negated
            // comparison also skips NaN.
            if (!(Math.abs(component) > 1.0E-9)) continue;
            // Negative limits count as zero, which drives the speed to zero.
            scale = Math.min(scale, Math.max(0.0, component > 0.0 ? positive.get(axis) : negative.get(axis))
                    * command.velocityScale() / Math.abs(component));
        }
        // The same instance is returned when no axis exceeds its limit; the scale never raises
        // speed.
        return scale >= 1.0 ? command : command.withSpeed(command.feasibleSpeed() * scale);
    }

    /**
     * The acceleration is the field's Jacobian times the vehicle's world velocity, found by
     * central differences at the vehicle's position.
     */
    public static Sample sample(Command command, NavigationVehicleStateSnapshot vehicle) {
        Vector3d point = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d target = field(command, point);
        // The step grows with radius so the differences stay proportionate on large orbits, with a
        // floor of 1e-5 for small ones.
        double epsilon = Math.max(1.0E-5, command.radius() * 1.0E-5);
        Vector3d acceleration = new Vector3d();
        for (int axis = 0; axis < 3; ++axis) {
            Vector3d delta = new Vector3d();
            delta.setComponent(axis, epsilon);
            Vector3d derivative = field(command, new Vector3d(point).add(delta))
                    .sub(field(command, new Vector3d(point).sub(delta)))
                    .div(2.0 * epsilon);
            acceleration.fma(velocity.get(axis), derivative);
        }
        // yawRate is the time derivative of atan2(target.x, target.z), the heading of the
        // horizontal desired velocity; it is zero when that velocity has almost no horizontal
        // part.
        double horizontal = target.x * target.x + target.z * target.z;
        double yawRate = horizontal > 1.0E-12
                ? (target.z * acceleration.x - target.x * acceleration.z) / horizontal
                : 0.0;
        Vector3d direction = new Vector3d(target);
        if (command.mode() == Mode.FIXED_WING) direction.y = 0.0;
        // When the desired direction vanishes, as after flattening a purely vertical field, an
        // in-plane seed vector is used so normalize never divides by zero.
        if (direction.lengthSquared() < 1.0E-12) direction.set(seed(command.normal()));
        direction.normalize();
        // FIXED_WING gets a level direction together with yawRate, FOLLOW_TERMINAL the full 3D
        // direction, and CUSTOM inherits the existing direction.
        NavigationControlCommand.Direction directionCommand = command.mode() == Mode.FIXED_WING
                ? new NavigationControlCommand.Direction(true, direction.x, 0.0, direction.z, command.throttle(), false, 0.0, yawRate, 0.0, false, false, command)
                : command.mode() == Mode.FOLLOW_TERMINAL
                ? new NavigationControlCommand.Direction(true, direction.x, direction.y, direction.z, command.throttle(), false)
                : NavigationControlCommand.Direction.INHERIT;
        Vector3d radial = new Vector3d(point).sub(command.x(), command.y(), command.z());
        Vector3d normal = command.normal();
        // Removing the normal component projects the offset into the orbit plane before distance
        // is measured.
        radial.fma(-radial.dot(normal), normal);
        double distance = radial.length();
        // At the exact centre the radial is undefined, so a seed direction in the plane is used
        // instead.
        if (distance < 1.0E-9) {
            radial.set(seed(normal));
        } else {
            radial.div(distance);
        }
        return new Sample(target, acceleration, radial, distance, directionCommand, command, point);
    }

    /**
     * Returns a unit vector in the plane of normal. It starts from the x axis, or from the z axis
     * when |normal.x| ≥ 0.9 (within about 26 degrees of x), then removes the normal component. For
     * normal (0, 1, 0) the result is (1, 0, 0).
     */
    private static Vector3d seed(Vector3d normal) {
        Vector3d seed = Math.abs(normal.x) < 0.9 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 0.0, 1.0);
        return seed.fma(-seed.dot(normal), normal).normalize();
    }

    /**
     * Desired velocity at point: a tangent around the circle plus corrections toward the radius,
     * away from the centre and back toward the plane, with length at most feasibleSpeed.
     */
    private static Vector3d field(Command command, Vector3d point) {
        Vector3d normal = command.normal();
        Vector3d relative = new Vector3d(point).sub(command.x(), command.y(), command.z());
        double vertical = relative.dot(normal);
        // fma mutates relative in place, so relative and radialVector are the same object after
        // this line.
        Vector3d radialVector = relative.fma(-vertical, normal);
        double distance = radialVector.length();
        // Dividing by at least 0.1·radius keeps radial a unit vector outside that core but shrinks
        // it toward zero inside, so the tangent fades at the centre.
        Vector3d radial = radialVector.div(Math.max(distance, command.radius() * 0.1));
        // Relative radius error clamped to ±1: with radius 10, distance 20 gives 1 (full inward
        // pull) and distance 5 gives -0.5 (outward push).
        double radialError = clamp((distance - command.radius()) / command.radius(), -1.0, 1.0);
        // radial × normal is the circulation direction; clockwise keeps it and counter-clockwise
        // flips it.
        Vector3d tangent = new Vector3d(radial).cross(normal).mul(command.clockwise() ? 1.0 : -1.0);
        // The seed term weighs 1 at the centre and 0 from 0.1·radius outward, pushing the vehicle
        // off the centre. The tanh term pulls the vehicle back toward the plane with a weight of
        // at most 0.5, about 0.38 at one radius out of plane.
        tangent.fma(-radialError, radial)
                .fma(Math.max(0.0, 1.0 - distance / (command.radius() * 0.1)), seed(normal))
                .fma(-0.5 * Math.tanh(vertical / Math.max(1.0, command.radius())), normal);
        double length = tangent.length();
        if (length < 1.0E-12) return new Vector3d();
        // Speed ramps with distance/radius between 0.1 and 1, so with radius 10 a point at
        // distance 5 gets half of feasibleSpeed.
        double speed = command.feasibleSpeed() * Math.min(1.0, Math.max(0.1, distance / command.radius()));
        // Dividing by max(1, length) caps the result at speed while leaving shorter vectors
        // shorter, giving magnitude speed·min(1, length).
        return tangent.mul(speed / Math.max(1.0, length));
    }

    /**
     * Copies the sample's acceleration before adding, so neither the Sample nor feedbackWorld is
     * modified.
     */
    public static Vector3d acceleration(Command command, Sample sample, Vector3d feedbackWorld) {
        return new Vector3d(sample.acceleration()).add(feedbackWorld);
    }

    /**
     * Rate of change of the unit direction of the sample's desired velocity, taken along that
     * desired velocity itself rather than the vehicle's, with the same central differences as
     * sample. With horizontal set, y is dropped from both the velocity and its derivative.
     */
    public static Vector3d directionDerivative(Sample sample, boolean horizontal) {
        Command command = sample.command();
        Vector3d direction = new Vector3d(sample.velocity());
        if (horizontal) direction.y = 0.0;
        double speed = direction.length();
        if (speed < 1.0E-9) return new Vector3d();
        Vector3d point = sample.position();
        double epsilon = Math.max(1.0E-5, command.radius() * 1.0E-5);
        Vector3d derivative = new Vector3d();
        for (int axis = 0; axis < 3; ++axis) {
            Vector3d delta = new Vector3d().setComponent(axis, epsilon);
            derivative.fma(sample.velocity().get(axis), field(command, new Vector3d(point).add(delta))
                    .sub(field(command, new Vector3d(point).sub(delta))).div(2.0 * epsilon));
        }
        if (horizontal) derivative.y = 0.0;
        direction.div(speed);
        // Removing the part along the direction and dividing by speed gives the derivative of
        // v/|v|, namely (dv − (dv·u)u)/|v|.
        return derivative.fma(-derivative.dot(direction), direction).div(speed);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
