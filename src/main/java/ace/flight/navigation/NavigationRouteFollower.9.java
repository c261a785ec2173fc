package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {

    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    /**
     * -1 marks the braking envelope as unset. It must move together with brakingTargetSpeedLimit
     * and brakingActive, matching the Progress rules.
     */
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private boolean manualSelectionPending;

    /** 由机体朝前方向构造俯仰、偏航、滚转三个控制轴，偏航轴固定为世界 +Y。 */
    private static ControlAxes controlAxes(BodyForwardFacing facing) {
        final Vector3d roll = forwardVector(facing);
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        // roll × (0,1,0) is never zero here, because every facing is horizontal. Example: EAST
        // (1,0,0) × Y gives (0,0,1) as the pitch axis.
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    private static Vector3d forwardVector(BodyForwardFacing facing) {
        return switch (facing) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
        };
    }

    /** 俯仰角与偏航角（弧度）对应的单位方向，偏航为 0 时指向 -Z。 */
    private static Vector3d forwardVector(double pitch, double yaw) {
        // Example: pitch 0, yaw π/2 gives (1,0,0). Pitch π/2 gives (0,1,0) for any yaw.
        final double horizontal = Math.cos(pitch);
        return new Vector3d(
                horizontal * Math.sin(yaw),
                Math.sin(pitch),
                -horizontal * Math.cos(yaw)
        );
    }

    private static Vector3d position(NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
    }

    private static Vector3d waypoint(NavigationProfileDefinition.PathEntry path) {
        return new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
    }

    /** 正负限幅都必须是有限正数。 */
    private static void requireUsableLimits(NavigationControllerSettings.AxisPd axis, String label) {
        Objects.requireNonNull(axis, label);
        // The negated <= comparisons also reject NaN, so each limit must be finite and strictly
        // positive.
        if (Double.isFinite(axis.positiveLimit())
                && Double.isFinite(axis.negativeLimit())
                && !(axis.positiveLimit() <= 0.0)
                && !(axis.negativeLimit() <= 0.0)) {
            return;
        }
        // The message embeds the label, for example "unusable_pitch_limits", so the failing axis
        // can be identified.
        throw new IllegalArgumentException("unusable_" + label + "_limits");
    }

    private static double clamp(double value, double min, double max) {
        // If min > max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * 路由跟随器的固定参数，全部必须为有限正数。
     */
    public record Constants(
            double captureRadius,
            double arrivalPositionTolerance,
            double arrivalSpeedTolerance,
            double velocityDirectionMinimumSpeed,
            double arrivalStopAngularSpeedTolerance,
            double fixedRateTrackingTolerance,
            double attitudeToleranceRadians,
            double maximumBrakingDeceleration,
            int dwellTicks,
            double attitudeRateGain
    ) {
        public Constants {
            // Every constant must be finite and strictly positive. A dwellTicks value of 0 is
            // rejected, so arrival always waits at least one tick.
            if (!positiveFinite(captureRadius)
                    || !positiveFinite(arrivalPositionTolerance)
                    || !positiveFinite(arrivalSpeedTolerance)
                    || !positiveFinite(velocityDirectionMinimumSpeed)
                    || !positiveFinite(arrivalStopAngularSpeedTolerance)
                    || !positiveFinite(fixedRateTrackingTolerance)
                    || !positiveFinite(attitudeToleranceRadians)
                    || !positiveFinite(maximumBrakingDeceleration)
                    || dwellTicks <= 0
                    || !positiveFinite(attitudeRateGain)) {
                throw new IllegalArgumentException("invalid route follower constants");
            }
        }

        private static boolean positiveFinite(double value) {
            return Double.isFinite(value) && value > 0.0;
        }
    }

    /**
     * 一个路由 tick 的输出：机体系期望线速度与角速度，以及到达、制动等诊断字段。
     */
    public record Output(
            double desiredBodyVelocityX,
            double desiredBodyVelocityY,
            double desiredBodyVelocityZ,
            double desiredBodyAngularVelocityX,
            double desiredBodyAngularVelocityY,
            double desiredBodyAngularVelocityZ,
            int waypointIndex,
            boolean finalWaypoint,
            boolean advancedWaypoint,
            boolean arrived,
            boolean routeComplete,
            boolean holding,
            boolean hovering,
            boolean positionReached,
            boolean speedReached,
            boolean attitudeSettled,
            boolean captureActive,
            double distanceToWaypoint,
            double approachSpeed,
            double availableBrakingDeceleration,
            double brakingResponseDistance,
            double estimatedStoppingDistance,
            boolean brakingActive,
            double brakingTargetSpeed,
            int arrivalDwellTicks,
            NavigationControlCommand.Direction flightDirection,
            CreativeOrbitGuidance.Command orbitMotion
    ) {
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks,
                NavigationControlCommand.Direction flightDirection
        ) {
            // The orbit command is derived from the flight direction. flightDirection must be
            // non-null, or this throws.
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    hovering,
                    positionReached,
                    speedReached,
                    attitudeSettled,
                    captureActive,
                    distanceToWaypoint,
                    approachSpeed,
                    availableBrakingDeceleration,
                    brakingResponseDistance,
                    estimatedStoppingDistance,
                    brakingActive,
                    brakingTargetSpeed,
                    arrivalDwellTicks,
                    flightDirection,
                    flightDirection.directOrbit()
            );
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks
        ) {
            // Without a direction, INHERIT is used.
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    hovering,
                    positionReached,
                    speedReached,
                    attitudeSettled,
                    captureActive,
                    distanceToWaypoint,
                    approachSpeed,
                    availableBrakingDeceleration,
                    brakingResponseDistance,
                    estimatedStoppingDistance,
                    brakingActive,
                    brakingTargetSpeed,
                    arrivalDwellTicks,
                    NavigationControlCommand.Direction.INHERIT
            );
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                double distanceToWaypoint,
                int arrivalDwellTicks
        ) {
            // This is a short form. All reached and settled flags default to false, and all
            // braking figures are 0. brakingTargetSpeed is taken as the magnitude of the desired
            // velocity, for example (3,4,0) gives 5.
            this(
                    desiredBodyVelocityX,
                    desiredBodyVelocityY,
                    desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX,
                    desiredBodyAngularVelocityY,
                    desiredBodyAngularVelocityZ,
                    waypointIndex,
                    finalWaypoint,
                    advancedWaypoint,
                    arrived,
                    routeComplete,
                    holding,
                    false,
                    false,
                    false,
                    false,
                    false,
                    distanceToWaypoint,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    false,
                    Math.sqrt(
                            desiredBodyVelocityX * desiredBodyVelocityX
                                    + desiredBodyVelocityY * desiredBodyVelocityY
                                    + desiredBodyVelocityZ * desiredBodyVelocityZ
                    ),
                    arrivalDwellTicks
            );
        }
    }

    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed
    ) {
        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Keeps the braking diagnostics but commands zero velocity and a zero target speed.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(
                    new Vector3d(),
                    approachSpeed,
                    availableBrakingDeceleration,
                    responseDistance,
                    stoppingDistance,
                    0.0
            );
        }
    }

    private record AttitudeGuidance(
            Vector3d bodyAngularVelocity,
            boolean settled
    ) {
    }

    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) {
    }

    /**
     * 机头方向与参考上方向的世界坐标快照，附带采样时间。
     */
    private record AttitudeFrame(
            double forwardWorldX,
            double forwardWorldY,
            double forwardWorldZ,
            double referenceUpWorldX,
            double referenceUpWorldY,
            double referenceUpWorldZ,
            double physicsTimeSeconds,
            long sampledNanos,
            double recoveryDirection
    ) {
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    public record OrbitTelemetry(
            double radius,
            double actualRadius,
            double circleError,
            double requestedSpeed,
            double angularSpeedLimit,
            double feasibleSpeed,
            double trackingLimit,
            double actualTangentSpeed,
            double targetTangentSpeed,
            String thrustState,
            double thrustSpeedLimit,
            double centripetalAcceleration,
            double predictedError,
            boolean slowing,
            boolean geometricDamping,
            double radialTrackingSpeed,
            double planeTrackingSpeed,
            boolean entering,
            double effectiveRadius
    ) {
    }

    /**
     * 入轨径向必须是单位向量；speedLimit 默认为 Double.MAX_VALUE，表示“不对速度封顶”。
     */
    public record OrbitProgress(
            boolean orbiting,
            double radialX,
            double radialY,
            double radialZ,
            double speedLimit,
            OrbitTrackingState trackingState,
            OrbitGeometrySample geometrySample
    ) {
        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ
        ) {
            // Double.MAX_VALUE means no speed cap.
            this(orbiting, radialX, radialY, radialZ, Double.MAX_VALUE);
        }

        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit
        ) {
            // A new orbit starts with initial tracking state and no geometry sample, so the first
            // sample uses velocity projections rather than differencing.
            this(orbiting, radialX, radialY, radialZ, speedLimit, OrbitTrackingState.initial(),
                    null);
        }

        public OrbitProgress {
            Objects.requireNonNull(trackingState, "trackingState");
            // Nested hypot avoids overflow and underflow when computing the length of the entry
            // radial. Any value outside 1 ± 1e-6, or non-finite, is rejected, so callers must
            // normalize first.
            final double length = Math.hypot(
                    Math.hypot(radialX, radialY),
                    radialZ
            );
            if (!Double.isFinite(length) || Math.abs(length - 1.0) > 1.0e-6) {
                throw new IllegalArgumentException("invalid_orbit_progress");
            }
            // Zero is allowed and caps orbit speed at zero. Double.MAX_VALUE is finite, so the
            // default "no cap" passes this check.
            if (!Double.isFinite(speedLimit) || speedLimit < 0.0) {
                throw new IllegalArgumentException("invalid_orbit_speed_limit");
            }
        }

        private Vector3d entryRadial() {
            return new Vector3d(radialX, radialY, radialZ);
        }
    }

    /** 轨道跟踪跨 tick 保留的状态，数值均须有限且非负。 */
    public record OrbitTrackingState(
            boolean slowing,
            double referenceSpeed,
            double peakError,
            double settledSeconds
    ) {
        public OrbitTrackingState {
            // Every tracked quantity must be finite and >= 0. The slowing flag is unconstrained.
            if (!Double.isFinite(referenceSpeed) || referenceSpeed < 0.0
                    || !Double.isFinite(peakError) || peakError < 0.0
                    || !Double.isFinite(settledSeconds) || settledSeconds < 0.0) {
                throw new IllegalArgumentException("invalid_orbit_tracking_state");
            }
        }

        static OrbitTrackingState initial() {
            return new OrbitTrackingState(false, 0.0, 0.0, 0.0);
        }
    }

    /** 一次物理快照的圆心、半径与高度；圆心不变时由相邻快照差分得到径向与法向速度。 */
    public record OrbitGeometrySample(
            long sampledNanos,
            double physicsTimeSeconds,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double height,
            double radialSpeed,
            double planeSpeed,
            boolean differentiated
    ) {
        public OrbitGeometrySample {
            // Time, center, radius, height and both speeds must be finite. sampledNanos is a long
            // and is not checked.
            for (double value : new double[] {physicsTimeSeconds, centerX, centerY, centerZ,
                    radius, height, radialSpeed, planeSpeed}) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("invalid_orbit_geometry_sample");
                }
            }
        }

        static OrbitGeometrySample sample(
                NavigationVehicleStateSnapshot vehicle,
                Vector3d center,
                Vector3d normal,
                Vector3d radial,
                double radius,
                OrbitGeometrySample previous
        ) {
            final Vector3d position = position(vehicle).sub(center);
            final Vector3d velocity = new Vector3d(
                    vehicle.worldVelocityX(),
                    vehicle.worldVelocityY(),
                    vehicle.worldVelocityZ()
            );
            final double height = position.dot(normal);
            double radialSpeed = velocity.dot(radial);
            double planeSpeed = velocity.dot(normal);
            boolean differentiated = false;
            // Differencing only runs when the previous sample shares this exact center. A moved
            // center would turn the jump in radius and height into a false speed, so the velocity
            // projections are kept instead.
            if (previous != null
                    && previous.centerX == center.x
                    && previous.centerY == center.y
                    && previous.centerZ == center.z) {
                // The same timestamps, radius and height mean this snapshot was already sampled.
                // Returning the previous instance keeps its differentiated speeds rather than
                // recomputing a zero-elapsed quotient.
                if (vehicle.sampledNanos() == previous.sampledNanos
                        && vehicle.physicsTimeSeconds() == previous.physicsTimeSeconds
                        && radius == previous.radius && height == previous.height) {
                    return previous;
                }
                final long wallElapsed = vehicle.sampledNanos() - previous.sampledNanos;
                final double elapsed = vehicle.physicsTimeSeconds()
                        - previous.physicsTimeSeconds;
                // Differencing needs both clocks non-negative, a wall gap in (0, 250 ms] and a
                // physics step between 5 ms and 250 ms. Shorter steps amplify noise and longer
                // ones blur the rate. Example: a radius change of 0.1 over 0.05 s gives a
                // radialSpeed of 2.0.
                if (vehicle.physicsTimeSeconds() >= 0.0
                        && previous.physicsTimeSeconds >= 0.0 && wallElapsed > 0
                        && wallElapsed <= 250_000_000L
                        && elapsed >= 0.005 && elapsed <= 0.250) {
                    radialSpeed = (radius - previous.radius) / elapsed;
                    planeSpeed = (height - previous.height) / elapsed;
                    differentiated = true;
                    // Non-finite quotients fall back to the velocity projections, and
                    // differentiated is cleared, so the record constructor never sees NaN or
                    // infinity.
                    if (!Double.isFinite(radialSpeed) || !Double.isFinite(planeSpeed)) {
                        radialSpeed = velocity.dot(radial);
                        planeSpeed = velocity.dot(normal);
                        differentiated = false;
                    }
                }
            }
            return new OrbitGeometrySample(
                    vehicle.sampledNanos(),
                    vehicle.physicsTimeSeconds(),
                    center.x,
                    center.y,
                    center.z,
                    radius,
                    height,
                    radialSpeed,
                    planeSpeed,
                    differentiated
            );
        }

        Vector3d transverseVelocity(Vector3d radial, Vector3d normal) {
            // Returns radial * radialSpeed + normal * planeSpeed. This is the non-tangential part
            // of the velocity, expressed in the given basis.
            return new Vector3d(radial).mul(radialSpeed).fma(planeSpeed, normal);
        }
    }

    /**
     * 路由跟随器的可恢复进度。minimumBrakingDistance 与 brakingTargetSpeedLimit
     * 同为 -1 表示尚未设置制动包络，此时 brakingActive 必须为 false；其余数值均须有限。
     */
    public record Progress(
            int waypointIndex,
            double segmentStartX,
            double segmentStartY,
            double segmentStartZ,
            double lastDirectionWorldX,
            double lastDirectionWorldY,
            double lastDirectionWorldZ,
            boolean brakingActive,
            double brakingTargetWorldX,
            double brakingTargetWorldY,
            double brakingTargetWorldZ,
            double minimumBrakingDistance,
            double brakingTargetSpeedLimit,
            int arrivalDwellTicks,
            boolean holding,
            OrbitProgress orbitProgress,
            boolean manualSelectionPending
    ) {
        public Progress {
            // The index and dwell counter may be zero but never negative.
            if (waypointIndex < 0 || arrivalDwellTicks < 0) {
                throw new IllegalArgumentException("invalid route progress counters");
            }
            final boolean brakingDistanceUnset = minimumBrakingDistance < 0.0;
            final boolean brakingSpeedUnset = brakingTargetSpeedLimit < 0.0;
            // The braking envelope is either fully unset, with both values exactly -1 and braking
            // inactive, or fully set, with both values >= 0 and braking active. Mixing one set
            // value with one unset value is rejected, as is any value below -1.
            if (minimumBrakingDistance < -1.0
                    || brakingTargetSpeedLimit < -1.0
                    || brakingDistanceUnset != brakingSpeedUnset
                    || brakingActive == brakingDistanceUnset
                    || (brakingDistanceUnset
                            && (minimumBrakingDistance != -1.0
                                    || brakingTargetSpeedLimit != -1.0))) {
                throw new IllegalArgumentException("invalid braking progress");
            }
            // The -1 sentinels are finite, so they pass this check. Only NaN and infinities are
            // rejected here.
            for (double value : new double[] {
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit
            }) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("route progress must be finite");
                }
            }
        }

        private Vector3d segmentStart() {
            return new Vector3d(segmentStartX, segmentStartY, segmentStartZ);
        }

        private Vector3d lastDirectionWorld() {
            return new Vector3d(
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ
            );
        }

        private Vector3d brakingTargetWorld() {
            return new Vector3d(
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ
            );
        }

        private Progress withArrivalDwellTicks(int value) {
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingActive,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit,
                    value,
                    holding,
                    orbitProgress,
                    manualSelectionPending
            );
        }

        /**
         * This clears the envelope back to the unset sentinel form, with the target zeroed and
         * both limits at -1. That keeps brakingActive == false consistent with the constructor
         * rule.
         */
        private Progress withBrakingEnvelopeReset() {
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    false,
                    0.0,
                    0.0,
                    0.0,
                    -1.0,
                    -1.0,
                    arrivalDwellTicks,
                    holding,
                    orbitProgress,
                    manualSelectionPending
            );
        }

        /**
         * Only the orbit progress is dropped, so the next orbit starts from a fresh entry.
         * Braking, dwell and waypoint state are carried over unchanged.
         */
        private Progress withOrbitEntryReset() {
            return new Progress(
                    waypointIndex,
                    segmentStartX,
                    segmentStartY,
                    segmentStartZ,
                    lastDirectionWorldX,
                    lastDirectionWorldY,
                    lastDirectionWorldZ,
                    brakingActive,
                    brakingTargetWorldX,
                    brakingTargetWorldY,
                    brakingTargetWorldZ,
                    minimumBrakingDistance,
                    brakingTargetSpeedLimit,
                    arrivalDwellTicks,
                    holding,
                    null,
                    manualSelectionPending
            );
        }
    }

    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) {
    }

    private record DirectionAngles(double pitchRadians, double yawRadians) {
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

}
