/*
 * Forecasts how long, and for capture plans how far, a fixed-wing vehicle takes to settle onto a
 * runway centerline. It does this by stepping a small simulation of the reference bank, a lagged
 * physical bank, the heading rate and the velocity track. The entry points seed that simulation in
 * one of two ways: from a steady bank derived from the turn rate (seconds, capture), or from the
 * measured attitude quaternion plus the accepted bank reference (executionSeconds,
 * captureExecution). Each runs it for two lag values and keeps the worse result. Results are
 * memoized per thread and dropped whenever the execution source snapshot changes identity, so
 * repeated queries in one frame reuse integrations. stoppingSeconds is a closed-form estimate that
 * does not simulate.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import java.util.LinkedHashMap;

import org.joml.Vector3d;

/**
 * Forecasts runway capture time and distance by integrating the bank, heading and track response.
 */
final class FixedWingRunwayExitForecast {
    /**
     * Unit runway axis passed to the stopping planner each step; it is shared by every call and
     * thread, so it must never be mutated.
     */
    private static final Vector3d X = new Vector3d(1.0, 0.0, 0.0);
    /**
     * Every input of one simulate call, so equal keys mean identical integrations. Record equality
     * compares doubles with Double.compare, so NaN matches NaN but 0.0 and -0.0 are different
     * keys.
     */
    private record Key(
            FixedWingGuidance.Settings settings,
            double speed, double x, double track, double angle, double rate,
            double tolerance, double response, double lag,
            double bank, double rollRate,
            BoundedBankTrajectory.State state, double referenceAngle,
            double step
    ) {}
    /**
     * Adds the deceleration inputs to a Key; axial belongs here because it changes when braking
     * may begin and therefore the returned forecast.
     */
    private record CaptureKey(Key state, double target, double braking, double axial) {}

    /**
     * Both maps belong to the snapshot held in source, and both are cleared together when a
     * different snapshot object arrives.
     */
    private static final class FrameCache {
        NavigationVehicleStateSnapshot source;
        /**
         * Memoized simulate results in seconds. The map is bounded at 32 entries by emptying it
         * wholesale when full, not by evicting the eldest entry.
         */
        final LinkedHashMap<Key, Double> values = new LinkedHashMap<>();
        final LinkedHashMap<CaptureKey, FixedWingCapturePlan.Forecast> capture =
                new LinkedHashMap<>();
    }

    /**
     * One cache per thread, so lookups need no locking; entries live until that thread sees a new
     * source snapshot.
     */
    private static final ThreadLocal<FrameCache> CACHE =
            ThreadLocal.withInitial(FrameCache::new);

    private FixedWingRunwayExitForecast() {}

    static FixedWingCapturePlan.Forecast capture(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double angle,
            double rate,
            double tolerance,
            double step,
            double landingSpeed,
            double braking
    ) {
        var e = settings.execution();
        var stop = e.headingStopping();
        // Rejects unusable input before any work. The single finite check on the sum catches NaN
        // or infinity in any argument, and also rejects sums that overflow.
        if (settings.demand() == null || settings.directOrbit() != null
                || !e.available() || !stop.available()
                || stop.positiveBrake() <= 0.0
                || stop.negativeBrake() <= 0.0 || braking <= 0.0
                || landingSpeed >= speed
                || !Double.isFinite(speed + x + angle + rate
                + tolerance + step + landingSpeed + braking)) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        double response =
                FixedWingRunwayCapture.responseSeconds(settings, speed);
        double axial = FixedWingSegmentSpeed.responseSeconds(settings);
        // Steady coordinated-turn bank for the current heading rate, tan(bank) = speed·rate/g,
        // negated for this sign convention. For example, speed 50, rate 0.1 and g 9.81 give
        // atan2(5, 9.81) ≈ 0.472 rad, so bank ≈ -0.472.
        double bank = -Math.atan2(speed * rate, settings.gravity());
        // The reference bank starts already at that steady bank with zero rate and acceleration.
        var frozen = new BoundedBankTrajectory.State(bank, 0.0, 0.0);
        NavigationVehicleStateSnapshot source = e.source();
        FrameCache cache = CACHE.get();
        // Snapshot identity, not equality, marks a new frame. The reset also runs when source is
        // null, even though a null source then skips the cache below.
        if (cache.source != source) {
            cache.source = source;
            cache.values.clear();
            cache.capture.clear();
        }

        FixedWingCapturePlan.Forecast worst = null;
        // Two lag time constants for the physical bank, floored at 0.20 s and 0.35 s. For example,
        // response 1.5 gives 0.30 and 0.50, while response 0.6 gives 0.20 and 0.35.
        double[] lags = new double[] {
                Math.max(0.20, response / 5.0),
                Math.max(0.35, response / 3.0)
        };
        for (double lag : lags) {
            // Track, heading angle and reference course all start at the same angle, and the
            // physical roll rate starts at zero.
            CaptureKey capture = new CaptureKey(new Key(settings, speed, x,
                    angle, angle, rate, tolerance, response, lag, bank, 0.0,
                    frozen, angle, step), landingSpeed, braking, axial);
            var forecast = source == null
                    ? null : cache.capture.get(capture);
            if (forecast == null) {
                forecast = integrateCapture(settings, speed, x, angle,
                        angle, rate, tolerance, response, lag, bank, 0.0, frozen,
                        angle, step, landingSpeed, braking, axial);
                if (source != null) {
                    // At 32 entries the whole map is emptied before inserting.
                    if (cache.capture.size() >= 32) {
                        cache.capture.clear();
                    }
                    cache.capture.put(capture, forecast);
                }
            }
            // A non-finite distance from either lag makes the whole result UNAVAILABLE instead of
            // falling back to the other lag.
            if (!Double.isFinite(forecast.distance())) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }
            // Worst means longest capture distance; on a tie the earlier, shorter lag is kept.
            if (worst == null
                    || forecast.distance() > worst.distance()) {
                worst = forecast;
            }
        }
        return worst;
    }

    static double stoppingSeconds(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double lateral,
            double rate,
            double tolerance
    ) {
        double response =
                FixedWingRunwayCapture.responseSeconds(settings, speed);
        double acceleration =
                FixedWingRunwayCapture.lateralLimit(settings, speed);
        var e = settings.execution();
        var stop = e.headingStopping();
        if (!e.available() || settings.directOrbit() != null
                || !stop.available()
                || stop.positiveBrake() <= 0.0
                || stop.negativeBrake() <= 0.0
                || acceleration <= 1.0e-9 || speed < 1.0
                || tolerance <= 0.0
                || !Double.isFinite(speed + x + lateral + rate
                + tolerance + response + acceleration)) {
            return Double.POSITIVE_INFINITY;
        }
        // Time to shed lateral speed beyond the allowed lateral tolerance at the lateral
        // acceleration limit, after one response time. For example, response 2, lateral 6,
        // tolerance 1 and acceleration 2.5 give 2 + 5/2.5 = 4 s.
        double correction =
                response + Math.max(0.0,
                        Math.abs(lateral)
                                - FixedWingRunwayCapture.lateralTolerance(
                                tolerance, speed)) / acceleration;
        // Predicted offset if the lateral speed persists for one response time and is then braked
        // at the limit. For example, x 10, lateral -4, response 2 and acceleration 2 give 10 - 8 -
        // 4 = -2.
        double inhibited = x
                + lateral * response
                + Math.copySign(lateral * lateral
                / (2.0 * acceleration), lateral);
        // Time to cover the offset beyond tolerance at the cross-track closing speed of an
        // intercept-angle approach.
        double captureStart = Math.max(0.0, Math.abs(inhibited) - tolerance)
                / (speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE));
        // The slowest of correction, capture start and heading stop governs, plus a fixed
        // one-second margin.
        return Math.max(Math.max(correction, captureStart),
                stop.stopSeconds(rate)) + 1.0;
    }

    static double seconds(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double angle,
            double rate,
            double tolerance
    ) {
        // Uses the default 0.05 s integration step.
        return seconds(settings, speed, x, angle, rate, tolerance, 0.05);
    }

    static double seconds(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double angle,
            double rate,
            double tolerance,
            double step
    ) {
        var e = settings.execution();
        var stop = e.headingStopping();
        // Besides the checks in capture, requires positive roll rate and roll acceleration limits
        // and at least 1 of speed.
        if (!e.available() || settings.directOrbit() != null
                || !stop.available()
                || e.rollRate() <= 0.0
                || e.rollAcceleration() <= 0.0
                || stop.positiveBrake() <= 0.0
                || stop.negativeBrake() <= 0.0
                || !Double.isFinite(speed + x + angle + rate
                + tolerance) || speed < 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        double response =
                FixedWingRunwayCapture.responseSeconds(settings, speed);
        double worst = 0.0;
        double bank = -Math.atan2(speed * rate, settings.gravity());
        var frozen = new BoundedBankTrajectory.State(bank, 0.0, 0.0);
        // Same two lags as capture. The step is not checked here; integrateCapture rejects steps
        // outside (0, 0.1].
        for (double lag : new double[] {
                Math.max(0.20, response / 5.0),
                Math.max(0.35, response / 3.0)
        }) {
            worst = Math.max(worst,
                    simulate(settings, speed, x, angle, angle, rate,
                            tolerance, response, lag, bank, 0.0, frozen,
                            angle, step));
        }
        return worst;
    }

    /**
     * Worst-case capture time starting from the measured attitude and roll rate
     * of the vehicle and the accepted bank reference.
     */
    static double executionSeconds(
            FixedWingGuidance.Settings settings,
            Vector3d reference,
            double speed,
            double x,
            Vector3d velocity,
            double rate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted
    ) {
        // Needs an AVAILABLE snapshot, an accepted reference whose path has a horizontal
        // component, and a finite bank state; otherwise the capture time is infinite.
        NavigationVehicleStateSnapshot source = settings.execution().source();
        if (!settings.execution().available()
                || settings.directOrbit() != null
                || source == null
                || source.status() != NavigationVehicleStateSnapshot.Status
                .AVAILABLE
                || accepted == null || accepted.path() == null
                || Math.hypot(accepted.path().x, accepted.path().z) < 1.0e-9
                || !Double.isFinite(accepted.bank() + accepted.bankRate()
                + accepted.bankAcceleration())) {
            return Double.POSITIVE_INFINITY;
        }
        // The snapshot quaternion maps body axes to world: body x becomes the heading, body y
        // becomes up, and the body angular velocity is rotated into world axes.
        var q = new org.joml.Quaterniond(source.quaternionX(),
                source.quaternionY(), source.quaternionZ(),
                source.quaternionW());
        Vector3d heading = q.transform(new Vector3d(1.0, 0.0, 0.0));
        Vector3d up = q.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d omega = q.transform(new Vector3d(
                source.bodyAngularVelocityX(),
                source.bodyAngularVelocityY(),
                source.bodyAngularVelocityZ()));
        // A unit vector rotating at world angular velocity ω changes at ω × v, giving the rates of
        // the heading and up vectors.
        Vector3d headingRate = new Vector3d(omega).cross(heading);
        Vector3d upRate = new Vector3d(omega).cross(up);
        // Horizontal vector perpendicular to the heading; it is not normalized, so its length
        // shrinks with pitch.
        Vector3d lateral = new Vector3d(heading).cross(
                new Vector3d(0.0, 1.0, 0.0));
        Vector3d lateralRate = new Vector3d(headingRate).cross(
                new Vector3d(0.0, 1.0, 0.0));
        // The roll angle is atan2(c, up.y). The rate below is its exact derivative, (up.y·ċ −
        // c·u̇p.y)/(c² + up.y²), which is undefined when both terms vanish.
        double c = up.dot(lateral);
        double cDot = upRate.dot(lateral) + up.dot(lateralRate);
        double denominator = c * c + up.y * up.y;
        if (denominator < 1.0e-9) return Double.POSITIVE_INFINITY;
        double physicalRollRate =
                (up.y * cDot - c * upRate.y) / denominator;

        double response =
                FixedWingRunwayCapture.responseSeconds(settings, speed);
        double worst = 0.0;
        // The reference bank resumes from the accepted plan's current angle, rate and acceleration
        // rather than from a steady turn.
        var frozen = new BoundedBankTrajectory.State(accepted.bank(),
                accepted.bankRate(), accepted.bankAcceleration());
        double[] lags = new double[] {
                Math.max(0.20, response / 5.0), Math.max(0.35, response / 3.0)
        };
        for (double lag : lags) {
            // Track comes from the velocity, angle from the body heading, and course from the
            // accepted path, each as a heading error against the reference. Bank is the measured
            // bank, and the step comes from the accepted reference.
            worst = Math.max(worst, simulate(settings, speed, x,
                    FixedWingGuidance.headingError(reference, velocity),
                    FixedWingGuidance.headingError(reference, heading),
                    rate, tolerance, response, lag,
                    settings.execution().measuredBank(), physicalRollRate,
                    frozen, FixedWingGuidance.headingError(
                            reference, accepted.path()),
                    accepted.stepSeconds()));
        }
        return worst;
    }

    static FixedWingCapturePlan.Forecast captureExecution(
            FixedWingGuidance.Settings settings,
            Vector3d reference,
            double speed,
            double x,
            Vector3d velocity,
            double rate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double landingSpeed,
            double braking
    ) {
        NavigationVehicleStateSnapshot source = settings.execution().source();
        var e = settings.execution();
        // Combines the snapshot checks of executionSeconds with the landing checks of capture; the
        // stopping-brake checks are left to integrateCapture.
        if (source == null
                || source.status() != NavigationVehicleStateSnapshot.Status
                .AVAILABLE
                || accepted == null || accepted.path() == null
                || Math.hypot(accepted.path().x, accepted.path().z) < 1.0e-9
                || !Double.isFinite(accepted.bank() + accepted.bankRate()
                + accepted.bankAcceleration())
                || !e.available() || settings.directOrbit() != null
                || settings.demand() == null
                || braking <= 0.0 || landingSpeed >= speed
                || !Double.isFinite(speed + x + rate + tolerance
                + landingSpeed + braking)) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        var q = new org.joml.Quaterniond(source.quaternionX(),
                source.quaternionY(), source.quaternionZ(),
                source.quaternionW());
        Vector3d heading = q.transform(new Vector3d(1.0, 0.0, 0.0));
        Vector3d up = q.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d omega = q.transform(new Vector3d(
                source.bodyAngularVelocityX(),
                source.bodyAngularVelocityY(),
                source.bodyAngularVelocityZ()));
        Vector3d headingRate = new Vector3d(omega).cross(heading);
        Vector3d upRate = new Vector3d(omega).cross(up);
        Vector3d lateral = new Vector3d(heading).cross(
                new Vector3d(0.0, 1.0, 0.0));
        Vector3d lateralRate = new Vector3d(headingRate).cross(
                new Vector3d(0.0, 1.0, 0.0));
        double c = up.dot(lateral);
        double cDot = upRate.dot(lateral) + up.dot(lateralRate);
        double denominator = c * c + up.y * up.y;
        if (denominator < 1.0e-9) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        // Same roll-rate derivative as in executionSeconds.
        double physicalRoll =
                (up.y * cDot - c * upRate.y) / denominator;
        double response =
                FixedWingRunwayCapture.responseSeconds(settings, speed);
        double axial = FixedWingSegmentSpeed.responseSeconds(settings);
        var frozen = new BoundedBankTrajectory.State(accepted.bank(),
                accepted.bankRate(), accepted.bankAcceleration());
        FixedWingCapturePlan.Forecast worst = null;
        FrameCache cache = CACHE.get();
        if (cache.source != source) {
            cache.source = source;
            cache.values.clear();
            cache.capture.clear();
        }
        double[] lags = new double[] {
                Math.max(0.20, response / 5.0), Math.max(0.35, response / 3.0)
        };
        for (double lag : lags) {
            CaptureKey key = new CaptureKey(new Key(settings, speed, x,
                    FixedWingGuidance.headingError(reference, velocity),
                    FixedWingGuidance.headingError(reference, heading),
                    rate, tolerance, response, lag,
                    e.measuredBank(), physicalRoll,
                    frozen,
                    FixedWingGuidance.headingError(reference, accepted.path()),
                    accepted.stepSeconds()), landingSpeed, braking, axial);
            // The guard guarantees a non-null source, so the cache is always consulted here.
            var forecast = cache.capture.get(key);
            if (forecast == null) {
                // Reads the heading errors back from the key so the integration uses exactly the
                // values it is cached under.
                forecast = integrateCapture(settings, speed, x,
                        key.state().track(), key.state().angle(), rate, tolerance,
                        response, lag, e.measuredBank(), physicalRoll,
                        frozen, key.state().referenceAngle(),
                        accepted.stepSeconds(), landingSpeed, braking, axial);
                if (cache.capture.size() >= 32) {
                    cache.capture.clear();
                }
                cache.capture.put(key, forecast);
            }
            if (!Double.isFinite(forecast.distance())) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }
            if (worst == null || forecast.distance() > worst.distance()) {
                worst = forecast;
            }
        }
        return worst;
    }

    private static double simulate(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double track,
            double angle,
            double rate,
            double tolerance,
            double response,
            double lag,
            double bank,
            double rollRate,
            BoundedBankTrajectory.State state,
            double course,
            double step
    ) {
        // With no source snapshot there is no frame to cache against, so the integration always
        // runs.
        NavigationVehicleStateSnapshot source = settings.execution().source();
        if (source == null) {
            return integrate(settings, speed, x, track, angle, rate,
                    tolerance, response, lag, bank, rollRate, state, course,
                    step);
        }
        FrameCache cache = CACHE.get();
        if (cache.source != source) {
            cache.source = source;
            cache.values.clear();
            cache.capture.clear();
        }
        Key key = new Key(settings, speed, x, track, angle, rate,
                tolerance, response, lag, bank, rollRate, state,
                course, step);
        Double value = cache.values.get(key);
        if (value != null) return value;
        double result = integrate(settings, speed, x, track, angle, rate,
                tolerance, response, lag, bank, rollRate, state, course, step);
        // Same 32-entry wholesale clearing as the capture map.
        if (cache.values.size() >= 32) cache.values.clear();
        cache.values.put(key, result);
        return result;
    }

    private static double integrate(
            FixedWingGuidance.Settings settings,
            double speed,
            double x,
            double track,
            double angle,
            double rate,
            double tolerance,
            double response,
            double lag,
            double bank,
            double rollRate,
            BoundedBankTrajectory.State state,
            double course,
            double step
    ) {
        // A NaN landing speed switches off deceleration, so braking and axial are ignored and only
        // the capture time is kept.
        return integrateCapture(settings, speed, x, track, angle, rate,
                tolerance, response, lag, bank, rollRate, state, course, step,
                Double.NaN, 0.0, 0.0).seconds();
    }

    private static FixedWingCapturePlan.Forecast integrateCapture(
            FixedWingGuidance.Settings settings,
            double inputSpeed,
            double x,
            double track,
            double angle,
            double rate,
            double tolerance,
            double response,
            double lag,
            double bank,
            double rollRate,
            BoundedBankTrajectory.State state,
            double course,
            double step,
            double landingSpeed,
            double braking,
            double axial
    ) {
        // Swaps in a model with a cached speed baseline, replacing the settings only when a
        // different instance comes back.
        var model = settings.maneuverModel();
        var cached = model.withCachedSpeedBaseline();
        if (cached != model) settings = settings.withManeuverModel(cached);
        boolean deceleration = Double.isFinite(landingSpeed);
        double speed = inputSpeed;
        double distance = 0.0;
        double unloadedSeconds = 0.0;
        double unloadMark = 0.0;
        var e = settings.execution();
        var stop = e.headingStopping();
        double trackRate = rate;
        double quietSeconds = 0.0;
        double time = 0.0;
        // Bank limit for the starting speed; it is recomputed each step only while decelerating.
        double safeBank =
                FixedWingGuidance.referenceBankLimitRadians(settings, speed);
        if (Math.abs(bank) > safeBank + 1.0e-6) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        if (!Double.isFinite(x + angle + track + rate + bank + rollRate
                + state.angle() + state.rate() + state.acceleration())
                || Math.abs(state.angle()) > safeBank + 1.0e-6
                || e.rollRate() <= 0.0
                || e.rollAcceleration() <= 0.0
                || Math.abs(state.rate()) > e.rollRate() + 1.0e-6
                || Math.abs(rollRate) > e.rollRate() + 1.0e-6
                || Math.abs(state.acceleration())
                > e.rollAcceleration() + 1.0e-6
                || !stop.available()
                || stop.positiveBrake() <= 0.0
                || stop.negativeBrake() <= 0.0) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        Vector3d initialVelocity = new Vector3d();
        Vector3d initialPlaneX = new Vector3d();
        Vector3d course0 = new Vector3d();
        // The step must lie in (0, 0.1] s, with a tiny slack so 0.1 passes; decelerating runs need
        // 0.05 s or less.
        if (!Double.isFinite(step) || step <= 0.0 || step > 0.100_000_1) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        if (deceleration && step > 0.050_000_1) return
                FixedWingCapturePlan.Forecast.UNAVAILABLE;

        // Hard step cap. At 0.05 s, 2048 steps cover 102.4 s, so the 60 s limit ends the run
        // first; at 0.01 s the cap ends it after 20.48 s.
        for (int i = 0; i < 2048; i++) {
            // Limits are rebuilt every step with the modelled bank and heading rate, so the
            // stopping planner sees the simulated state rather than the measurement.
            var modeled = new FixedWingExecutionBudget.Limits(
                    e.available(), e.bankScale(),
                    e.rollRate(), e.rollAcceleration(),
                    bank, null,
                    new FixedWingExecutionBudget.HeadingStopping(
                            true, stop.positiveBrake(),
                            stop.negativeBrake(),
                            stop.delaySeconds(), rate),
                    e.safetyBankScale(), e.recovery());
            FixedWingGuidance.Settings frame = settings.withExecution(modeled);
            // Plane frame: runway along x, with the cross-track offset and lateral velocity on z,
            // where z = −sin(track).
            initialVelocity.set(speed * Math.cos(track), 0.0,
                    -speed * Math.sin(track));
            initialPlaneX.set(0.0, 0.0, x);
            course0.set(Math.cos(course), 0.0, -Math.sin(course));
            double requested = FixedWingCaptureStopping.plan(frame, speed, X,
                    initialPlaneX, initialVelocity, rate, course0).rate();
            // Requested turn rate is capped by the capture rate and the speed-dependent turn-rate
            // limit.
            double maximum = Math.min(FixedWingTurnGuidance.CAPTURE_RATE,
                    FixedWingTurnGuidance.rateLimit(frame, speed));
            requested = clamp(requested, -maximum, maximum);
            // Converts that rate to a coordinated-turn bank, kept within the safe bank.
            double target = clamp(-Math.atan2(
                    speed * requested, settings.gravity()), -safeBank, safeBank);
            double previous = state.angle();
            state = BoundedBankTrajectory.step(state, target, 0.0,
                    e.rollRate(), e.rollAcceleration(), Math.toRadians(89.0), step);
            if (Math.abs(state.angle()) > safeBank + 1.0e-6) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }
            // Trapezoidal average of the reference bank drives the course. For example, g 9.81,
            // average 0.2 rad, speed 50 and step 0.05 change the course by about 0.00199 rad.
            double average = 0.5 * (previous + state.angle());
            course -= settings.gravity() * Math.tan(average)
                    / speed * step;

            // Physical bank follows the reference through a lag, limited by roll rate and roll acceleration.
            double appliedRate = clamp((state.angle() - bank) / lag,
                    -e.rollRate(), e.rollRate());
            // Roll rate can change by at most rollAcceleration·step per step.
            rollRate += clamp(appliedRate - rollRate,
                    -e.rollAcceleration() * step,
                    e.rollAcceleration() * step);
            bank += rollRate * step;
            // The physical bank may overshoot the safe limit by only half a degree.
            if (Math.abs(bank) > safeBank + Math.toRadians(0.5)) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }

            // Yaw rate produced by the physical bank, scaled by the maneuver efficiency.
            double bankYaw = -settings.gravity() * Math.tan(bank)
                    / speed * settings.maneuver().efficiency();
            // Pulls the heading toward the reference course with at least a one-second time
            // constant, capped at ±0.12 rad/s.
            double corrective = clamp((course - angle)
                    / Math.max(1.0, response), -0.12, 0.12);
            double localTarget = bankYaw + corrective;
            double accelerationTime = Math.max(0.35,
                    stop.delaySeconds() + lag * 0.5);
            double aimedAcceleration = (localTarget - rate)
                    / accelerationTime;
            // When the acceleration opposes the current rate, the turn is being stopped and the
            // stopping braking limit applies; otherwise spin-up is limited to g·rollRate/speed.
            double turnLimit = rate * aimedAcceleration < 0.0
                    ? stop.braking(rate)
                    : settings.gravity() * e.rollRate()
                    / speed;
            rate += clamp(aimedAcceleration,
                    -turnLimit, turnLimit) * step;
            angle += rate * step;

            // Track chases the heading through a first-order lag discretized exactly: alpha = 1 −
            // e^(−step/lag). For example, step 0.05 and lag 0.3 give about 0.154.
            double tangentTarget = bankYaw + clamp((angle - track)
                    / Math.max(1.0, response), -0.12, 0.12);
            double alpha = -Math.expm1(-step / lag);
            trackRate += (tangentTarget - trackRate) * alpha;
            track += trackRate * step;
            x -= speed * Math.sin(track) * step;
            time += step;
            distance += speed * step;
            if (deceleration) {
                // unloadMark counts consecutive clean seconds. A loaded step resets it only before
                // it reaches axial, so once reached it latches; unloadedSeconds keeps the last
                // time before the latch.
                boolean clean = FixedWingCapturePlan.unloaded(
                        frame, rate, state.angle(), state.rate());
                if (clean) {
                    unloadMark += step;
                } else if (unloadMark < axial) {
                    unloadMark = 0.0;
                }
                if (unloadMark < axial) unloadedSeconds = time;
                if (clean && unloadMark >= axial) {
                    // Speed floor from rotation speed with a 5% margin, raised by the landing
                    // pitch. For example, vr 30 at 10° gives 31.5/√0.985 ≈ 31.7, and dividing by
                    // cos(angle − track) raises the floor further when heading and track differ.
                    double geometric = settings.performance().vr() * 1.05
                            / Math.sqrt(Math.max(0.1,
                            Math.cos(Math.toRadians(settings.landingPitchDegrees()))));
                    double reachable = Math.max(landingSpeed,
                            geometric / Math.max(0.25, Math.cos(angle - track)));
                    speed = Math.max(reachable, speed - braking * step);
                }
                // The bank limit follows the reduced speed.
                safeBank = FixedWingGuidance.referenceBankLimitRadians(settings, speed);
            }
            if (time > 60.0) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }

            double lateral = -speed * Math.sin(track);
            double lateralLimit =
                    FixedWingTurnGuidance.lateralLimit(settings, speed);
            // Same offset prediction as stoppingSeconds, with the divisor floored to avoid
            // division by zero.
            double inhibited = x
                    + lateral * response
                    + Math.copySign(
                    lateral * lateral /
                            (2.0 * Math.max(1.0e-9, lateralLimit)),
                            lateral);
            // Settled means the offset, predicted offset, lateral speed, heading rate, heading,
            // track, physical bank and reference bank state are all near zero together.
            boolean settled = Math.abs(x) <= tolerance
                    && Math.abs(inhibited) <= tolerance
                    && Math.abs(lateral) <= FixedWingRunwayCapture
                    .lateralTolerance(tolerance, speed)
                    && Math.abs(rate) <= Math.toRadians(2.0)
                    && Math.abs(angle) <= Math.toRadians(5.0)
                    && Math.abs(track) <= Math.toRadians(5.0)
                    && Math.cos(bank) > Math.cos(Math.toRadians(10.0))
                    && Math.abs(state.angle()) <= Math.toRadians(0.5)
                    && Math.abs(state.rate()) <= Math.toRadians(1.0);
            // While decelerating, the speed must also be within 0.05 of landing speed; any
            // unsettled step restarts the count.
            quietSeconds = settled
                    && (!deceleration || speed <= landingSpeed + 0.05)
                    ? quietSeconds + step : 0.0;
            // Requires max(1, response) seconds of continuous settling; response 2 at step 0.05
            // means 40 consecutive steps.
            if (quietSeconds >= Math.max(1.0, response)) {
                // The braking distance is closed-form, (v0² − vL²)/(2·braking); for example, 60 to
                // 40 at braking 2 gives 500.
                return new FixedWingCapturePlan.Forecast(time, distance,
                        deceleration
                                ? Math.max(0.0,
                                (inputSpeed * inputSpeed - landingSpeed
                                        * landingSpeed) / (2.0 * braking))
                                : 0.0,
                        unloadedSeconds, speed);
            }
            // Checked after the settle test, so a diverging state ends the run as UNAVAILABLE.
            if (!Double.isFinite(x + angle + track + rate)) {
                return FixedWingCapturePlan.Forecast.UNAVAILABLE;
            }
        }
        // Reached only when all 2048 steps run out without settling.
        return FixedWingCapturePlan.Forecast.UNAVAILABLE;
    }

    /**
     * If lo exceeds hi, lo is returned.
     */
    private static double clamp(double x, double lo, double hi) {
        return Math.max(lo, Math.min(hi, x));
    }
}
