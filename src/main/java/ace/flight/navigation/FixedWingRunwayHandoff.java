/*
 * Captures a fixed-wing aircraft's lateral state where a turn arc hands over to a straight
 * corridor, and turns it into a stopping reserve distance. predict and arcEntry size the turn
 * angle the same way: speed over radius, times the capture response time, plus any speed-rate
 * excess, capped at a quarter turn. Both place the cross offset along the course's left normal.
 * captureReserve tries a forecast from FixedWingRunwayExitForecast and keeps it only when it
 * shortens the reservePlan fallback. reservePlan weighs arc-exit time against stopping time, and
 * drops to straight-corridor reserves when the arc angle is missing or the aircraft is faster than
 * the target.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/** Coherent arc-to-capture sample retained through the inner-loop response interval. */
record FixedWingRunwayHandoff(Vector3d cross, Vector3d velocity, double headingRate, double arcAngle,
                              double stepSeconds) {
    /**
     * Leaves arcAngle as NaN, which sends reservePlan to the plain corridor reserve and makes
     * captureReserve return that fallback.
     */
    FixedWingRunwayHandoff(Vector3d cross, Vector3d velocity, double headingRate) {
        this(cross, velocity, headingRate, Double.NaN, 0.05D);
    }

    static FixedWingRunwayHandoff arcEntry(FixedWingGuidance.Settings settings, Vector3d course,
                                     double speed, double radius, int sense, double offset,
                                     double speedRateExcess, double headingRateExcess) {
        return arcEntry(settings, course, speed, radius, sense, offset, speedRateExcess, headingRateExcess, 0.05D);
    }

    static FixedWingRunwayHandoff arcEntry(FixedWingGuidance.Settings settings, Vector3d course,
                                     double speed, double radius, int sense, double offset,
                                     double speedRateExcess, double headingRateExcess,
                                     double stepSeconds) {
        // Only the cross offset and heading rate are taken from predict. The angle is recomputed
        // below so it can be stored as arcAngle, and the velocity is rotated by +sense·angle,
        // where predict rotates by −sense·angle.
        FixedWingRunwayHandoff future = predict(settings, course, speed, radius, sense, offset,
                speedRateExcess, headingRateExcess);
        double responseSeconds = FixedWingRunwayCapture.responseSeconds(settings, speed);
        // The radius is floored at 0.01, so a zero radius gives a large but finite rate. Example:
        // speed 40, radius 200, response 1.5 s and no excess give 0.2·1.5 = 0.3 rad.
        double response = speed / Math.max(0.01D, radius) * responseSeconds + Math.abs(speedRateExcess);
        double angle = Math.min(Math.PI * 0.5D, response);
        return new FixedWingRunwayHandoff(future.cross(),
                new Vector3d(course).rotateY(sense * angle).mul(speed),
                future.headingRate(), sense * angle, stepSeconds);
    }

    /**
     * Returns the part of actual beyond nominal when both have the same sign, and all of actual
     * when they oppose, always with actual's sign. Examples: (0.3, 0.2) gives 0.1, (0.1, 0.2)
     * gives 0, and (−0.3, 0.2) gives −0.3.
     */
    static double excessRate(double actual, double nominal) {
        return Math.copySign(actual * nominal >= 0.0D
                ? Math.max(0.0D, Math.abs(actual) - Math.abs(nominal)) : Math.abs(actual), actual);
    }

    static FixedWingRunwayHandoff predict(FixedWingGuidance.Settings settings, Vector3d course,
                                    double speed, double radius, int sense, double offset,
                                    double speedRateExcess, double headingRateExcess) {
        double responseSeconds = FixedWingRunwayCapture.responseSeconds(settings, speed);
        double rate = speed / Math.max(0.01D, radius);
        double response = rate * responseSeconds + Math.abs(speedRateExcess);
        double angle = Math.min(Math.PI * 0.5D, response);
        // 2r·sin²(θ/2) equals r(1 − cos θ), the sideways displacement after turning θ on a circle
        // of radius r. With r = 200 and θ = 0.3 it adds about 8.9 to |offset|.
        double cross = Math.abs(offset) + (angle == 0.0D
                ? 0.0D : 2.0D * radius * Math.pow(Math.sin(angle * 0.5D), 2.0D));
        // Perpendicular to course in the horizontal plane, with the same horizontal length as
        // course, so cross scales with that length and sense picks the side.
        Vector3d leftNormal = new Vector3d(-course.z, 0.0D, course.x);
        // The heading rate always has sign −sense, and its magnitude is the nominal turn rate
        // raised by |headingRateExcess|.
        return new FixedWingRunwayHandoff(leftNormal.mul(sense * cross),
                new Vector3d(course).rotateY(-sense * angle).mul(speed),
                -sense * (rate + Math.abs(headingRateExcess)));
    }

    /** Stopping reserve measured after any real response needed to rotate from the arc to the corridor. */
    record Reserve(double distance, boolean modeled,
                   FixedWingCapturePlan.Forecast capture) {
        /**
         * A reserve without a forecast: capture is null.
         */
        Reserve(double distance, boolean modeled) {
            this(distance, modeled, null);
        }
    }

    Reserve captureReserve(FixedWingGuidance.Settings settings, Vector3d corridorHorizontal,
                                 double geometricTolerance, double targetSpeed,
                                 double entryAcceleration, double corridorBraking) {
        // This is the full 3D speed, whereas reservePlan measures horizontal speed.
        double actualSpeed = velocity.length();
        double captureTarget = FixedWingLandingSpeed.captureRequest(settings, targetSpeed);
        boolean preBrake = settings.demand() != null && settings.directOrbit() == null;
        // Past the guard below, captureTarget is under actualSpeed, so planSpeed differs from
        // actualSpeed only on the fallback paths.
        double planSpeed = preBrake ? Math.max(captureTarget, actualSpeed) : actualSpeed;
        Reserve fallback = reservePlan(settings, corridorHorizontal,
                geometricTolerance, planSpeed);
        // The fallback is kept when there is no demand, there is a direct orbit, the vehicle state
        // is unavailable, the arc angle is non-finite, either authority is non-positive, or the
        // capture speed is not below the current speed. entryAcceleration is used only in this
        // check.
        if (settings.demand() == null || settings.directOrbit() != null
                || settings.execution().source() == null
                || settings.execution().source().status() != NavigationVehicleStateSnapshot.Status.AVAILABLE
                || !Double.isFinite(arcAngle) || entryAcceleration <= 0.0 || corridorBraking <= 0.0
                || captureTarget >= actualSpeed) {
            return fallback;
        }
        Vector3d leftNormal = new Vector3d(-corridorHorizontal.z, 0.0D, corridorHorizontal.x);
        // Signed cross offset measured along the corridor's own left normal, not the arc's.
        double lateral = cross.dot(leftNormal);
        var forecast = FixedWingRunwayExitForecast.capture(settings, actualSpeed, lateral,
                arcAngle, headingRate, geometricTolerance, stepSeconds, captureTarget, corridorBraking);
        if (!Double.isFinite(forecast.distance())) {
            return fallback;
        }
        double floor = FixedWingRunwayExitForecast.stoppingSeconds(settings, actualSpeed, lateral,
                velocity.dot(leftNormal), headingRate, geometricTolerance);
        double response = FixedWingRunwayCapture.responseSeconds(settings, actualSpeed);
        // Distance beyond the forecast's kinetic part, plus the distance flown during one response
        // interval.
        double exposedDistance = Math.max(0.0D, forecast.distance() - forecast.kineticDistance())
                + actualSpeed * response;
        // Example: speed 50 and a floor of 2 s give 100. A forecast of 300 with kinetic part 220
        // and a 1 s response give 80 + 50 = 130, so 130 is used. The min on return means a modeled
        // reserve can only shorten the fallback.
        double distance = Math.max(actualSpeed * floor, exposedDistance);
        return Double.isFinite(distance) ? new Reserve(Math.min(fallback.distance(), distance), true, forecast) : fallback;
    }

    double reserve(FixedWingGuidance.Settings settings, Vector3d corridorHorizontal,
                         double geometricTolerance, double targetSpeed) {
        return reservePlan(settings, corridorHorizontal, geometricTolerance, targetSpeed).distance();
    }

    Reserve reservePlan(FixedWingGuidance.Settings settings, Vector3d corridorHorizontal,
                              double geometricTolerance, double targetSpeed) {
        // Baseline reserve from the stored velocity. It is returned alone when there is no arc
        // angle, and it is used again if the aircraft is faster than the target.
        double corridorReserve = FixedWingRunwayCapture.straightReserve(settings, corridorHorizontal,
                cross, velocity, headingRate, geometricTolerance, targetSpeed);
        if (!Double.isFinite(arcAngle)) {
            return new Reserve(corridorReserve, false);
        }
        Vector3d leftNormal = new Vector3d(-corridorHorizontal.z, 0.0D, corridorHorizontal.x);
        double lateral = cross.dot(leftNormal);
        double lateralVelocity = velocity.dot(leftNormal);
        double discountedArcReserve = FixedWingRunwayExitForecast.seconds(settings,
                targetSpeed, lateral, arcAngle, headingRate, geometricTolerance, stepSeconds);
        // Horizontal speed only. In the tests below, speeds within 0.05 of each other count as
        // matching.
        double actualSpeed = Math.hypot(velocity.x, velocity.z);
        // When the target is faster than the aircraft, the slower actual speed is also evaluated
        // and the longer time is kept. The same is done for stopping below.
        if (targetSpeed > actualSpeed + 0.05D) {
            discountedArcReserve = Math.max(discountedArcReserve,
                    FixedWingRunwayExitForecast.seconds(settings, actualSpeed, lateral, arcAngle,
                            headingRate, geometricTolerance, stepSeconds));
        }
        // Corridor direction rotated by −arcAngle at target speed. It stands in for the arc-exit
        // velocity in the straight reserve.
        Vector3d realignedVelocity = new Vector3d(corridorHorizontal).rotateY(-arcAngle).mul(targetSpeed);
        double realignedReserve = FixedWingRunwayCapture.straightReserve(settings, corridorHorizontal,
                cross, realignedVelocity, headingRate, geometricTolerance, targetSpeed);
        // Response delay plus the arc's exit time, checked against the stopping time from the live state.
        double arcExposure = FixedWingRunwayCapture.responseSeconds(settings, targetSpeed)
                + discountedArcReserve;
        double stopping = FixedWingRunwayExitForecast.stoppingSeconds(settings, targetSpeed, lateral,
                lateralVelocity, headingRate, geometricTolerance);
        if (targetSpeed > actualSpeed + 0.05D) {
            stopping = Math.max(stopping, FixedWingRunwayExitForecast.stoppingSeconds(settings,
                    actualSpeed, lateral, lateralVelocity, headingRate, geometricTolerance));
        }
        // Example: target 40, actual 38, arcExposure 3.5 s and stopping 3 s give a modeled 140. A
        // non-finite sum falls through to the unmodeled branch.
        if (targetSpeed + 0.05D >= actualSpeed && Double.isFinite(arcExposure + stopping)) {
            return new Reserve(targetSpeed * Math.max(arcExposure, stopping), true);
        }
        // When the aircraft is faster than the target by more than 0.05, the larger of the live
        // and realigned reserves is used. Otherwise only the realigned reserve is used, which
        // happens here only when the modeled times were non-finite.
        double actualReserve = targetSpeed + 0.05D < actualSpeed
                ? Math.max(corridorReserve, realignedReserve) : realignedReserve;
        return new Reserve(actualReserve, false);
    }
}
