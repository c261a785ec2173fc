/*
 * Plans a fixed-wing vehicle's ground roll along a level runway course from a start point to a
 * stop at a target, producing one Plan per tick with a steering direction, a speed, stopping
 * figures and a rate-limited world velocity target. The static canEnter test gates entry,
 * canContinue checks each tick that the vehicle is still on the runway, and update computes
 * braking, speed caps, low-speed coasting and the settling dwell. State persists between ticks:
 * evidence timers, the commanded speed, the slewed world target, and overrun and failure flags
 * that no method here clears. The landing-handoff constructor also requires ground contact to be
 * confirmed before a deadline.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingStoppingDistance;

import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Ground roll along the runway course to the final position, zero speed, and settled attitude. */
final class FixedWingGroundRoll {
    private final Vector3d start;
    private final Vector3d target;
    /**
     * Unit horizontal direction of the roll; every along-track and cross-track figure is measured
     * against it.
     */
    private final Vector3d course;
    /**
     * Latched once the target is passed by more than the arrival tolerance; nothing here clears
     * it.
     */
    private boolean overrun;
    /**
     * Seconds spent continuously settled, converted to dwell ticks at 20 per second.
     */
    private double settledSeconds;
    /**
     * NaN makes the first update use dt = 0 unless the handoff constructor seeds it.
     */
    private double previousTime = Double.NaN;
    /**
     * Infinite means no landing speed profile; a finite value enables the landing-speed block in
     * update.
     */
    private double landingLimit = Double.POSITIVE_INFINITY;
    /**
     * Captured on the first landing-profile update as remaining distance minus the reserve, at
     * least 1, and kept as the profile's full length.
     */
    private double landingDistance = Double.NaN;
    /**
     * Smallest remaining-minus-reserve seen so far, so the planned landing speed can only fall,
     * even if the vehicle drifts back.
     */
    private double minimumRemaining = Double.POSITIVE_INFINITY;
    /**
     * Slewed speed command; NaN until seeded by the landing profile or by leaving low-speed mode.
     */
    private double commandedSpeed = Double.NaN;
    /**
     * World-velocity target; when velocityContinuity is set it moves toward each new command by at
     * most rate times dt.
     */
    private Vector3d worldTarget;
    private String recoveryReason = "none";
    /**
     * When set, the braking-profile speed is capped at 2.
     */
    private boolean parkingCreep;
    private boolean velocityContinuity;

    String recoveryReason() { return recoveryReason; }

    /**
     * Clock used only by canContinue, kept apart from previousTime so that calling both in one
     * tick does not zero either one's dt.
     */
    private double evidenceTime = Double.NaN;
    private double airborneSeconds;
    /**
     * Seconds the vehicle has stayed near runway height with almost no vertical speed and, after a
     * handoff, in the contact pose; 0.35 s counts as contact.
     */
    private double contactSeconds;
    private boolean landingHandoff;
    private boolean contactEstablished;
    private double supportSeconds;
    /**
     * Seconds allowed to confirm contact; computed on first use and then fixed.
     */
    private double supportLimit = Double.NaN;
    private double supportStarted = Double.NaN;
    /**
     * Absolute time by which contact must be confirmed; set once, on the first tick that needs
     * support.
     */
    private double supportDeadline = Double.NaN;
    /**
     * First continuation failure found; once it is not "none", canContinue returns false from then
     * on.
     */
    private String continuationFailure = "none";
    private FixedWingGroundResponse groundResponse = new FixedWingGroundResponse();
    /**
     * Seconds without usable braking; after 0.25 s a held speed command drops to zero.
     */
    private double missingBrakingSeconds;
    private boolean lowSpeed;
    /**
     * Hysteresis for low-speed mode: entered at or below 2 and left at or above 3, so a speed of
     * 2.5 keeps whichever mode is active.
     */
    static final double LOW_SPEED_ENTER = 2.0;
    static final double LOW_SPEED_EXIT = 3.0;

    boolean lowSpeed() {
        return lowSpeed;
    }

    /**
     * Builds the course from the horizontal start-to-target leg, falling back to the level part of
     * forward and then to -Z when a vector is too short to normalize.
     */
    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward) {
        this.start = new Vector3d(start);
        this.target = new Vector3d(target);
        course = new Vector3d(target).sub(start);
        course.y = 0;
        if (course.lengthSquared() < 1.0e-9) course.set(forward).set(course.x, 0, course.z);
        if (course.lengthSquared() < 1.0e-9) course.set(0, 0, -1);
        course.normalize();
    }

    /**
     * Copies every field so the copy can be advanced independently; vectors and the ground
     * response are duplicated, while strings are shared as immutable values.
     */
    FixedWingGroundRoll(FixedWingGroundRoll other) {
        start = new Vector3d(other.start);
        target = new Vector3d(other.target);
        course = new Vector3d(other.course);
        overrun = other.overrun;
        settledSeconds = other.settledSeconds;
        previousTime = other.previousTime;
        landingLimit = other.landingLimit;
        landingDistance = other.landingDistance;
        minimumRemaining = other.minimumRemaining;
        commandedSpeed = other.commandedSpeed;
        worldTarget = other.worldTarget == null ? null : new Vector3d(other.worldTarget);
        velocityContinuity = other.velocityContinuity;
        recoveryReason = other.recoveryReason;
        parkingCreep = other.parkingCreep;
        evidenceTime = other.evidenceTime;
        airborneSeconds = other.airborneSeconds;
        contactSeconds = other.contactSeconds;
        landingHandoff = other.landingHandoff;
        contactEstablished = other.contactEstablished;
        supportSeconds = other.supportSeconds;
        supportLimit = other.supportLimit;
        supportStarted = other.supportStarted;
        supportDeadline = other.supportDeadline;
        continuationFailure = other.continuationFailure;
        groundResponse = new FixedWingGroundResponse(other.groundResponse);
        missingBrakingSeconds = other.missingBrakingSeconds;
        lowSpeed = other.lowSpeed;
    }

    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward, double handoffSpeed) {
        this(start, target, forward);
        // A negative handoff speed becomes 0, which still switches on the landing profile.
        landingLimit = Math.max(0.0, handoffSpeed);
    }

    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward,
                        Vector3d handoff, double time) {
        // The landing limit is the handoff velocity's component along the course, at least 2; e.g.
        // handoff (30, -3, 0) on course (1, 0, 0) gives 30.
        this(start, target, forward, Math.max(2.0,
            handoff.dot(horizontalCourse(start, target, forward))));
        // Both clocks start at the handoff time, and velocity continuity makes the world target
        // slew from the handoff velocity instead of jumping.
        worldTarget = new Vector3d(handoff);
        evidenceTime = time;
        previousTime = time;
        velocityContinuity = true;
        landingHandoff = true;
    }

    /**
     * True from a landing handoff until update confirms contact.
     */
    boolean landingSupportRequired() {
        return landingHandoff && !contactEstablished;
    }

    String continuationFailure() {
        return continuationFailure;
    }

    Vector3d worldTarget() {
        return worldTarget == null ? null : new Vector3d(worldTarget);
    }

    /**
     * Same leg projection as the constructor, but it falls back to +X instead of -Z when both
     * vectors are degenerate.
     */
    private static Vector3d horizontalCourse(Vector3d start, Vector3d target, Vector3d forward) {
        Vector3d course = new Vector3d(target).sub(start);
        course.y = 0;
        if (course.lengthSquared() < 1.0e-9) course.set(forward.x, 0, forward.z);
        return course.lengthSquared() < 1.0e-9 ? course.set(1, 0, 0) : course.normalize();
    }

    /**
     * Rejects a short or sloped leg, a vehicle off start height, vertical speed over 1 and a nose
     * pitched more than 15 degrees. It then requires along-track position within the leg plus or
     * minus tolerance, cross-track within twice the tolerance, and velocity and nose headings
     * within 25 degrees. For start (0,0,0), target (100,0,0), position (50,0,3) and tolerance 2,
     * along is 50 and cross is 3, which is within 4.
     */
    static boolean canEnter(Vector3d start, Vector3d target, Vector3d position,
                            Vector3d forward, Vector3d velocity, double tolerance) {
        Vector3d leg = new Vector3d(target).sub(start);
        leg.y = 0;
        double length = leg.length();
        if (length < tolerance || Math.abs(target.y - start.y) > tolerance
                || Math.abs(position.y - start.y) > tolerance
                || Math.abs(velocity.y) > 1.0 || Math.abs(forward.y) > Math.sin(Math.toRadians(15.0))) {
            return false;
        }
        leg.div(length);
        Vector3d relative = new Vector3d(position).sub(start);
        relative.y = 0;
        double along = relative.dot(leg);
        // The fma removes the along-track part of relative in place, leaving the cross-track
        // offset.
        double cross = relative.fma(-along, leg).length();
        // Below 1 in horizontal speed the velocity heading is ignored, because heading error is
        // unreliable near zero speed.
        boolean alignedVelocity = Math.hypot(velocity.x, velocity.z) < 1.0
                || Math.abs(FixedWingGuidance.headingError(velocity, leg)) < Math.toRadians(25.0);
        return alignedVelocity && along >= -tolerance && along <= length + tolerance
                && cross <= 2.0 * tolerance
                && Math.abs(FixedWingGuidance.headingError(forward, leg)) < Math.toRadians(25.0);
    }

    /**
     * Checks only height against the start and vertical speed; lateral position is left to
     * withinCorridor.
     */
    boolean stillOnLeg(Vector3d position, Vector3d velocity, double tolerance) {
        return Math.abs(position.y - start.y) <= tolerance
                && Math.abs(velocity.y) <= 2.0;
    }

    boolean canContinue(NavigationVehicleStateSnapshot vehicle, double tolerance) {
        return canContinue(vehicle, tolerance, null);
    }

    /**
     * A negative clock step, a non-finite step or a step longer than 0.25 s discards the airborne
     * evidence rather than counting it.
     */
    boolean canContinue(NavigationVehicleStateSnapshot vehicle, double tolerance, Vector3d forward) {
        double now = clock(vehicle);
        double dt = now - evidenceTime;
        evidenceTime = now;
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            dt = 0.0;
            airborneSeconds = 0.0;
        }
        double height = vehicle.positionY() - start.y;
        // After a landing handoff only height above the runway counts toward being airborne;
        // otherwise any offset over 0.75 does.
        double airborneHeight = landingHandoff ? height : Math.abs(height);
        airborneSeconds = airborneHeight > 0.75 ? airborneSeconds + dt : 0.0;
        // Checks run in order airborne, below runway, then corridor, so the first match is
        // recorded. At 0.05 s ticks, three ticks above 0.75 sum to 0.15, and the epsilon lets that
        // rounded sum reach the threshold.
        if (height > 1.5 || airborneSeconds + 1.0e-9 >= 0.15
                || vehicle.worldVelocityY() > 2.0) continuationFailure = "rollout_airborne";
        else if (height < -1.5 || vehicle.worldVelocityY() < -2.0)
            continuationFailure = "rollout_below_runway";
        else if (!stillOnLeg(new Vector3d(vehicle.positionX(), vehicle.positionY(),
                vehicle.positionZ()), new Vector3d(vehicle.worldVelocityX(),
                vehicle.worldVelocityY(), vehicle.worldVelocityZ()), tolerance)
            || (landingHandoff && !withinCorridor(vehicle, tolerance, forward)))
            continuationFailure = "rollout_corridor_lost";
        return "none".equals(continuationFailure);
    }

    /**
     * Requires a lateral offset of at most max(4, 2 x tolerance), a velocity heading within 25
     * degrees unless slower than 1, an optional nose check, and a body up-axis within 20 degrees
     * of vertical.
     */
    private boolean withinCorridor(NavigationVehicleStateSnapshot vehicle,
                                   double tolerance, Vector3d forward) {
        Vector3d relative = new Vector3d(vehicle.positionX() - start.x, 0.0,
            vehicle.positionZ() - start.z);
        relative.fma(-relative.dot(course), course);
        Quaterniond orientation = new Quaterniond(vehicle.quaternionX(),
            vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), 0.0,
            vehicle.worldVelocityZ());
        return relative.length() <= Math.max(4.0, 2.0 * tolerance)
            && (velocity.length() < 1.0
            || Math.abs(FixedWingGuidance.headingError(velocity, course)) <= Math.toRadians(25.0))
            && (forward == null || (Math.abs(forward.y) < Math.sin(Math.toRadians(15.0))
            && Math.abs(FixedWingGuidance.headingError(forward, course)) <= Math.toRadians(25.0)))
            && orientation.transform(new Vector3d(0, 1, 0)).y > Math.cos(Math.toRadians(20.0));
    }

    String stage() { return overrun ? "ground_overrun" : "ground_roll"; }

    String telemetry() {
        // A null world target is reported as zeros.
        return String.format(Locale.ROOT, "rollout=(continuousWorld=%s,contactEvidence=%.3f,airborneEvidence=%.3f,worldTarget=(%.3f;%.3f;%.3f))",
            velocityContinuity, contactSeconds, airborneSeconds,
            worldTarget == null ? 0.0 : worldTarget.x,
            worldTarget == null ? 0.0 : worldTarget.y,
            worldTarget == null ? 0.0 : worldTarget.z)
            + ",rolloutRecovery=" + recoveryReason
            + ",groundResponse=" + groundResponse.telemetry()
            + ",missingBrakingSeconds=" + missingBrakingSeconds
            + ",groundLowSpeed=" + lowSpeed
            + ",landingSupport=(required=" + landingSupportRequired()
            + ",seconds=" + supportSeconds + ",failure=" + continuationFailure + ")";
    }

    record Plan(Vector3d direction, double speed, double distance, double approachSpeed,
                double deceleration, double responseDistance, double stoppingDistance,
                boolean braking, boolean positionReached, boolean speedReached,
                boolean settled, boolean complete, int dwellTicks,
                Vector3d worldVelocity) {
    }

    Vector3d direction(NavigationVehicleStateSnapshot vehicle,
                       NavigationRouteFollower.Constants constants) {
        // Course is level, so dotting the 3D delta with it gives the horizontal along-track
        // distance left.
        double remaining = new Vector3d(target).sub(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ()).dot(course);
        // Inside the capture radius, or after overrun, no cross-track correction is applied, so
        // steering does not swing near the stop point.
        if (overrun || remaining < constants.captureRadius()) return new Vector3d(course);
        Vector3d cross = new Vector3d(vehicle.positionX(), 0, vehicle.positionZ()).sub(start.x, 0, start.z);
        cross.fma(-cross.dot(course), course);
        double approach = Math.max(0.0, new Vector3d(vehicle.worldVelocityX(), 0.0, vehicle.worldVelocityZ()).dot(course));
        // Smoothstep of along-track speed clamped to [0, 1]: at 0.5 the blend is 0.5, and from 1
        // upward the full offset is corrected; at standstill none is.
        double u = Math.min(1.0, approach);
        double blend = u * u * (3.0 - 2.0 * u);
        // Aim point lies at least 5 ahead, or 1.5 times along-track speed, pulled back toward the
        // centerline by the weighted offset; steer limits the turn to 10 degrees.
        Vector3d aim = new Vector3d(course).mul(Math.max(5.0, approach * 1.5)).fma(-blend, cross);
        return FixedWingGuidance.steer(course, aim, Math.toRadians(10.0));
    }

    Plan update(NavigationVehicleStateSnapshot vehicle, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants constants, boolean attitudeSettled) {
        return update(vehicle, cruiseSpeed, kp, constants, attitudeSettled, null);
    }

    Plan update(NavigationVehicleStateSnapshot vehicle, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants constants, boolean attitudeSettled,
                FixedWingGuidance.Settings settings) {
        return update(vehicle, cruiseSpeed, kp, constants, attitudeSettled, settings, null);
    }

    Plan update(NavigationVehicleStateSnapshot vehicle, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants constants, boolean attitudeSettled,
                FixedWingGuidance.Settings settings, Vector3d forward) {
        Vector3d position = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d delta = new Vector3d(target).sub(position);
        double remaining = delta.dot(course);
        double distance = delta.length();
        // Latches overrun once the vehicle is past the target by more than the arrival tolerance.
        if (remaining < -constants.arrivalPositionTolerance()) overrun = true;
        double approach = Math.max(0.0, velocity.dot(course));
        boolean configuredCreative = settings != null && FixedWingSegmentSpeed.configuredCreative(settings);
        double deceleration = configuredCreative
                ? FixedWingSegmentSpeed.braking(settings, 0.0)
                : NavigationRouteFollower.availableBrakingDeceleration(cruiseSpeed, kp,
                constants.maximumBrakingDeceleration());
        if (settings != null) deceleration = FixedWingLandingSpeed.rolloutBraking(
            settings, approach, deceleration);
        // Distance covered while the proportional loop reacts; a non-positive gain makes it
        // infinite, which drives the profile's available speed to zero.
        double response = kp > 0.0 ? approach / kp : Double.POSITIVE_INFINITY;
        double stopping = settings == null
                ? response + approach * approach / (2.0 * deceleration)
                : response + FixedWingLandingSpeed.stoppingDistance(settings, approach, deceleration);

        double time = clock(vehicle);
        // dt is measured before previousTime is overwritten; a non-finite previous time gives 0.
        double dt = Double.isFinite(previousTime) ? time - previousTime : 0.0;
        previousTime = time;
        // During landing support an unusable clock cannot prove contact, so it records a failure.
        if (landingSupportRequired() && (!Double.isFinite(time) || dt < 0.0))
            continuationFailure = "rollout_contact_unverified";
        // A bad or long step resets both timers, so evidence must build up again from fresh
        // samples.
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            dt = 0.0;
            settledSeconds = 0.0;
            contactSeconds = 0.0;
        }
        double height = position.y - start.y;
        // Outside a handoff any pose counts; after a handoff the vehicle must be in the corridor
        // and rotating no faster than 2 degrees per second.
        boolean contactPose = !landingHandoff
            || (withinCorridor(vehicle, constants.captureRadius(), forward)
            && Math.sqrt(vehicle.bodyAngularVelocityX() * vehicle.bodyAngularVelocityX()
            + vehicle.bodyAngularVelocityY() * vehicle.bodyAngularVelocityY()
            + vehicle.bodyAngularVelocityZ() * vehicle.bodyAngularVelocityZ())
            <= Math.toRadians(2.0));
        contactSeconds = Math.abs(height) <= 0.5 && Math.abs(velocity.y) <= 0.1
            && contactPose ? contactSeconds + dt : 0.0;
        if (landingSupportRequired()) {
            // Default 1.5 s, or twice the landing budget's response time plus 0.35, whichever is
            // larger.
            if (!Double.isFinite(supportLimit)) supportLimit = settings == null
                ? 1.5
                : Math.max(1.5, 2.0 * FixedWingLandingBudget.plan(
                settings, Math.max(1.0, approach)).responseSeconds() + 0.35);
            if (!Double.isFinite(supportDeadline)) {
                supportStarted = time;
                supportDeadline = time + supportLimit;
            }
            supportSeconds = Math.max(supportSeconds,
                Math.max(0.0, time - supportStarted));
            // A clock that runs backwards past the start also fails; contact is granted only while
            // no failure is recorded.
            if (time > supportDeadline || time < supportStarted)
                continuationFailure = "rollout_contact_unverified";
            else if (contactSeconds + 1.0e-9 >= 0.35 && "none".equals(continuationFailure))
                contactEstablished = true;
        }

        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        // Low-speed mode applies only to a landing profile without a direct orbit.
        boolean ordinaryLanding = Double.isFinite(landingLimit)
            && (settings == null || settings.directOrbit() == null);
        // On leaving low-speed mode, the command and world target are seeded from the current
        // motion, so the profile resumes without a jump.
        if (lowSpeed && (!ordinaryLanding || horizontalSpeed >= LOW_SPEED_EXIT
                || Math.abs(velocity.y) > 0.5)) {
            lowSpeed = false;
            commandedSpeed = approach;
            worldTarget = new Vector3d(velocity);
            velocityContinuity = true;
        }
        if (!lowSpeed && ordinaryLanding && !landingSupportRequired()
                && contactSeconds >= 0.35 && horizontalSpeed <= LOW_SPEED_ENTER) {
            lowSpeed = true;
        }
        // Low-speed mode commands zero velocity and only tracks settling; at 20 ticks per second,
        // 0.5 s settled gives floor(10.00000001) = 10 ticks, and the epsilon keeps a sum like
        // 0.4999999 from losing a tick.
        if (lowSpeed) {
            groundResponse.reset();
            parkingCreep = false;
            missingBrakingSeconds = 0.0;
            commandedSpeed = 0.0;
            worldTarget = new Vector3d();
            recoveryReason = "low_speed_ground_coast_or_propulsive_brake";
            boolean reached = distance <= 10.0;
            boolean slow = vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
            boolean settled = reached && slow && attitudeSettled;
            settledSeconds = settled ? settledSeconds + dt : 0.0;
            int dwell = (int) Math.floor((settledSeconds + 1.0e-8) * 20.0);
            return new Plan(new Vector3d(course), 0.0, distance, approach, 0.0,
                0.0, Double.POSITIVE_INFINITY, true, reached, slow, attitudeSettled,
                settled && dwell >= constants.dwellTicks(), dwell, new Vector3d());
        }
        // Native ground response is consulted only when braking demand is configured outside
        // creative mode.
        boolean demandPath = !configuredCreative && settings != null && settings.demand() != null;
        boolean confirmedZero = demandPath && ("confirmed_zero".equals(
                settings.axial().brakingStatus())
                || settings.stopping().status() == FixedWingStoppingDistance.Status.NO_BRAKING);
        boolean unavailable = demandPath
                ? !settings.axial().available() || "sample_unavailable".equals(
                        settings.axial().brakingStatus())
                : deceleration <= 0.0;
        Vector3d runwayOffset = new Vector3d(position).sub(start);
        runwayOffset.y = 0.0;
        runwayOffset.fma(-runwayOffset.dot(course), course);
        Vector3d lateralMotion = new Vector3d(velocity.x, 0.0, velocity.z)
            .fma(-velocity.dot(course), course);
        // Native handling needs confirmed contact, settled attitude, near-level motion, no reverse
        // roll, a lateral drift of at most 0.1, a small runway offset and a low body rotation
        // rate.
        boolean nativeEligible = contactSeconds >= 0.35 && attitudeSettled
            && stillOnLeg(position, velocity, 0.5) && velocity.dot(course) >= -0.05
            && lateralMotion.length() <= 0.1
            && runwayOffset.length() <= Math.max(0.5, constants.arrivalPositionTolerance())
            && Math.sqrt(vehicle.bodyAngularVelocityX() * vehicle.bodyAngularVelocityX()
            + vehicle.bodyAngularVelocityY() * vehicle.bodyAngularVelocityY()
            + vehicle.bodyAngularVelocityZ() * vehicle.bodyAngularVelocityZ())
            <= Math.toRadians(2.0);
        FixedWingGroundResponse.Decision nativeResponse = !demandPath
                ? new FixedWingGroundResponse.Decision(0.0, 0.0, false, "none")
                : groundResponse.update(vehicle, settings, nativeEligible, approach,
                remaining, cruiseSpeed, deceleration > 0.0);
        boolean nativeBraking = nativeResponse.braking() > 0.0;
        if (nativeBraking) deceleration = nativeResponse.braking();
        if (deceleration <= 0.0) missingBrakingSeconds += dt;
        else missingBrakingSeconds = 0.0;
        // Without measured deceleration, speed commands still slew at the demanded braking rate
        // capped at 1, or at 1 when no demand exists.
        double commandRate = configuredCreative
                ? deceleration
                : deceleration > 0.0
                ? deceleration
                : Math.min(1.0, settings != null && settings.demand() != null
                    ? settings.demand().braking() : 1.0);
        double accelerationRate = configuredCreative
                ? FixedWingSegmentSpeed.acceleration(settings, approach, 0.0)
                : Math.min(nativeResponse.active() ? 0.5 : 1.0, commandRate);
        boolean positionReached = distance <= 10.0;
        boolean speedReached = vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();

        // Branch order matters: stop conditions clear creep before an active native response or a
        // zero command at standstill can set it.
        if (overrun || positionReached || confirmedZero || unavailable)
            parkingCreep = false;
        else if (nativeResponse.active())
            parkingCreep = true;
        else if (Double.isFinite(landingLimit) && Double.isFinite(commandedSpeed)
                && commandedSpeed <= 1.0e-9
                && approach <= constants.arrivalSpeedTolerance() && contactSeconds >= 0.35)
            parkingCreep = true;

        double speed = 0.0;
        if (!overrun && !positionReached && remaining > 0.0 && deceleration > 0.0) {
            // Without settings the speed is sqrt(2 x a x d); e.g. deceleration 2, remaining 40 and
            // response 4 give sqrt(2 x 2 x 36) = 12, before the kp times remaining and cruise
            // caps.
            double available = settings == null || nativeBraking
                ? Math.sqrt(2.0 * deceleration * Math.max(0.0,
                    remaining - response - (nativeBraking ? 5.0 : 0.0)))
                : FixedWingLandingSpeed.maximum(settings, Math.max(0.0,
                    remaining - 5.0),
                    cruiseSpeed, deceleration, kp > 0.0 ? 1.0 / kp : Double.POSITIVE_INFINITY);
            speed = Math.min(cruiseSpeed, configuredCreative
                    ? available : Math.min(kp * remaining, available));
            if (parkingCreep) speed = Math.min(2.0, speed);
        }
        // An active native response overrides the profile; with no braking, the last command is
        // held for 0.25 s and then dropped to zero.
        if (!overrun && !positionReached && nativeResponse.active())
            speed = nativeResponse.speed();
        else if (deceleration <= 0.0 && !confirmedZero && !unavailable && Double.isFinite(commandedSpeed))
            speed = missingBrakingSeconds <= 0.25
                ? commandedSpeed : 0.0;

        if (Double.isFinite(landingLimit)) {
            double reserve = 5.0;
            if (!Double.isFinite(landingDistance)) {
                landingDistance = Math.max(1.0, remaining - reserve);
                commandedSpeed = velocityContinuity
                    ? Math.max(0.0, worldTarget.dot(course)) : Math.min(landingLimit, approach);
            }
            minimumRemaining = Math.min(minimumRemaining, Math.max(0.0, remaining - reserve));
            // Planned speed falls with the square root of the remaining fraction; limit 20,
            // landing distance 100 and minimum remaining 25 give 20 x 0.5 = 10.
            double planned = landingLimit * Math.sqrt(Math.min(1.0, minimumRemaining / landingDistance));
            // At standstill, a native creep command caps both the command and the target's
            // along-course speed.
            if (nativeResponse.active() && nativeResponse.speed() > 0.0
                    && approach <= 0.1) {
                commandedSpeed = Math.min(commandedSpeed, nativeResponse.speed());
                if (worldTarget != null
                        && worldTarget.dot(course) > nativeResponse.speed()) {
                    worldTarget.x = course.x * nativeResponse.speed();
                    worldTarget.z = course.z * nativeResponse.speed();
                }
            }
            // With no braking at standstill, the command and horizontal target are zeroed so
            // nothing slews upward.
            if (deceleration <= 0.0 && approach <= 0.1 && !nativeResponse.active()) {
                commandedSpeed = 0.0;
                if (worldTarget != null) {
                    worldTarget.x = 0.0;
                    worldTarget.z = 0.0;
                }
            }
            double desired = Math.min(speed, planned);
            // Rising commands use the acceleration rate and falling ones the braking rate.
            commandedSpeed = FixedWingSegmentSpeed.slew(commandedSpeed, desired,
                    desired > commandedSpeed ? accelerationRate : commandRate, dt);
            speed = deceleration > 0.0 && !nativeResponse.active()
                    ? Math.min(speed, Math.max(0.0, commandedSpeed))
                    : Math.max(0.0, commandedSpeed);
        }

        Vector3d direction = direction(vehicle, constants);
        // Settling is withheld until landing support is complete.
        boolean settled = positionReached && speedReached && attitudeSettled && !landingSupportRequired();
        if (settled) {
            if (dt < 0.0 || dt > 0.25) settledSeconds = 0.0;
            else if (dt > 0.0) settledSeconds += dt;
        } else {
            settledSeconds = 0.0;
        }

        int dwell = (int) Math.floor((settledSeconds + 1.0e-8) * 20.0);
        // The earliest matching condition names the reason, so overrun outranks every braking
        // state.
        recoveryReason = overrun ? "parking_overrun_stop"
                : confirmedZero ? "confirmed_zero_stop"
                : unavailable ? "braking_unverified_stop"
                : nativeResponse.active() ? nativeResponse.reason()
                : deceleration <= 0.0 ? "braking_revalidation_pending"
                : parkingCreep ? "bounded_parking_creep" : "none";
        // With native braking, stopping distance is recomputed from the native deceleration.
        if (nativeBraking) stopping = response + approach * approach / (2.0 * deceleration);
        // Before contact is confirmed and while above the runway, a fixed 0.8 descent is
        // requested.
        double sink = height > 0.0 && contactSeconds < 0.35 ? -0.8 : 0.0;
        if (confirmedZero || unavailable || positionReached || overrun) speed = 0.0;
        Vector3d desired = new Vector3d(direction).mul(speed);
        desired.y = sink;
        // Horizontal change is capped at rate times dt; rate 2 at dt 0.05 moves the target at most
        // 0.1 per tick.
        if (worldTarget != null && velocityContinuity) {
            Vector3d change = new Vector3d(desired.x - worldTarget.x, 0.0,
                    desired.z - worldTarget.z);
            double vectorRate = configuredCreative
                    && Math.hypot(desired.x, desired.z)
                    > Math.hypot(worldTarget.x, worldTarget.z)
                    ? accelerationRate : commandRate;
            double limit = Math.max(0.0, vectorRate) * dt;
            if (change.length() > limit && change.length() > 0.0)
                change.mul(limit / change.length());
            worldTarget.add(change);
            // Stop conditions snap the horizontal target to the zero command instead of slewing.
            if (overrun || positionReached || confirmedZero || unavailable) {
                worldTarget.x = desired.x;
                worldTarget.z = desired.z;
                commandedSpeed = 0.0;
            }
            double vertical = settings == null
                    ? 3.0 : FixedWingLandingBudget.plan(settings,
                        Math.max(1.0, approach)).acceleration();
            worldTarget.y = FixedWingSegmentSpeed.slew(
                    worldTarget.y, sink, vertical, dt);
        } else {
            // Without continuity the target jumps straight to the command.
            worldTarget = new Vector3d(desired);
        }
        // While contact is still unconfirmed at or below runway height, the target never pushes
        // further down.
        if (landingSupportRequired() && height <= 0.0)
            worldTarget.y = Math.max(0.0, worldTarget.y);
        return new Plan(direction, speed, distance, approach, deceleration,
                response, stopping, speed < cruiseSpeed - 1.0e-9, positionReached,
                speedReached, attitudeSettled, settled && dwell >= constants.dwellTicks(),
                dwell, new Vector3d(worldTarget));
    }

    /**
     * Uses physics time when it is non-negative, otherwise the sample timestamp converted from
     * nanoseconds to seconds.
     */
    private static double clock(NavigationVehicleStateSnapshot vehicle) {
        return vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9;
    }
}
