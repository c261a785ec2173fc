/*
 * Tracks how a fixed-wing vehicle actually turns from one physics tick to the next and turns that
 * record into bank, roll-time and speed limits that are attached to the guidance settings. Each
 * update compares the vehicle snapshot with the previous sample (time, horizontal speed, heading).
 * Exponential filters smooth the observed turn efficiency, roll lag and turn deceleration. About
 * every 0.25 s of physics time a new Limits is built by bisecting bank angle against thrust from
 * the maneuver model. Learned state resets when the structure, dimension, thrust epochs or model
 * change, or when time runs backwards; bankAtSpeed and powerSpeed reuse the same
 * drag-against-thrust search.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingManeuverModel;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class FixedWingManeuverEnvelope {
    /**
     * NaN marks "no previous sample", which update turns into a zero dt so nothing is learned from
     * the first tick.
     */
    private double time = Double.NaN;
    /**
     * Physics time at or after which update rebuilds limits; zero forces a rebuild on the next
     * call.
     */
    private double nextRefresh;
    private double speed;
    private double heading;
    /**
     * Seconds of consecutive steady-turn samples; efficiency is only learned once this reaches 1
     * s.
     */
    private double stable;
    /**
     * Seconds the bank has trailed the commanded turn bank by more than 3 degrees.
     */
    private double rollWait;
    /**
     * Achieved turn rate as a fraction of the ideal coordinated-turn rate, kept in 0.25..1; 1.0
     * means no observed loss.
     */
    private double efficiency = 1.0;
    /**
     * Smoothed seconds needed to reach commanded bank, capped at 20 and decaying when the bank
     * keeps up.
     */
    private double response;
    /**
     * Smoothed speed loss per second while banked past 5 degrees, added to model drag when
     * checking thrust.
     */
    private double deceleration;
    private java.util.UUID structure;
    private String dimension;
    /**
     * MIN_VALUE until an available thrust snapshot supplies its epochs.
     */
    private long topology = Long.MIN_VALUE;
    private long session = Long.MIN_VALUE;
    private NavigationControlCommand.Direction command = NavigationControlCommand.Direction.INHERIT;
    private Limits limits = Limits.DEFAULT;
    private FixedWingAxialBudget.Limits axial = FixedWingAxialBudget.Limits.UNAVAILABLE;
    private FixedWingExecutionBudget.Limits execution = FixedWingExecutionBudget.Limits.UNAVAILABLE;
    private FixedWingManeuverModel.Estimate previousModel = FixedWingManeuverModel.Estimate.unavailable();
    private int refreshes;

    FixedWingManeuverEnvelope() {
    }

    /**
     * Copies every field, so the copy keeps learning from the same samples and limits as the
     * source.
     */
    FixedWingManeuverEnvelope(FixedWingManeuverEnvelope source) {
        this.time = source.time;
        this.nextRefresh = source.nextRefresh;
        this.speed = source.speed;
        this.heading = source.heading;
        this.stable = source.stable;
        this.rollWait = source.rollWait;
        this.efficiency = source.efficiency;
        this.response = source.response;
        this.deceleration = source.deceleration;
        this.structure = source.structure;
        this.dimension = source.dimension;
        this.topology = source.topology;
        this.session = source.session;
        this.command = source.command;
        this.limits = source.limits;
        this.refreshes = source.refreshes;
        this.previousModel = source.previousModel;
        this.execution = source.execution;
        this.axial = source.axial;
    }

    void command(NavigationControlCommand.Direction value) {
        command = value;
    }

    /**
     * Clears only the sampling timers and the command; learned efficiency, response, deceleration,
     * limits and identity keys survive, and the next update starts with dt 0 and rebuilds limits
     * at once.
     */
    void interrupt() {
        time = Double.NaN;
        nextRefresh = 0.0;
        rollWait = 0.0;
        stable = 0.0;
        command = NavigationControlCommand.Direction.INHERIT;
    }

    int refreshes() {
        return refreshes;
    }

    Limits limits() {
        return limits;
    }

    /**
     * Locale.ROOT keeps a dot as decimal separator; bank, roll rate and roll acceleration are
     * shown in degrees.
     */
    String telemetry() {
        return String.format(java.util.Locale.ROOT, "(source=%s,bank=%.2f,efficiency=%.3f,rollSeconds=%.2f,thrustMargin=%.3f,speedLimit=%.2f,powerAcceleration=%.3f)",
                limits.source,
                Math.toDegrees(limits.bankRadians),
                limits.efficiency,
                limits.rollSeconds,
                limits.thrustMargin,
                limits.speedLimit,
                limits.powerAcceleration)
                + String.format(java.util.Locale.ROOT, ",terminalBudget=(available=%s,bankScale=%.3f,rollRate=%.2f,rollAcceleration=%.2f,measuredBank=%.2f,headingStopping=%s,yawBrakePositive=%.4f,yawBrakeNegative=%.4f,yawDelay=%.4f,yawMeasuredRate=%.4f)",
                execution.available(),
                execution.bankScale(),
                Math.toDegrees(execution.rollRate()),
                Math.toDegrees(execution.rollAcceleration()),
                Math.toDegrees(execution.measuredBank()),
                execution.headingStopping().available(),
                execution.headingStopping().positiveBrake(),
                execution.headingStopping().negativeBrake(),
                execution.headingStopping().delaySeconds(),
                execution.headingStopping().measuredRate())
                + String.format(java.util.Locale.ROOT, ",budgetRecovery=(probing=%s,verified=%.3f,trial=%.3f,safety=%.3f,stable=%.2f,cooldown=%.2f,reason=%s,coordinated=%s,outcome=%s)",
                execution.recovery().probing(),
                execution.recovery().verifiedScale(),
                execution.recovery().trialScale(),
                execution.safetyBankScale(),
                execution.recovery().stableSeconds(),
                execution.recovery().cooldownSeconds(),
                execution.recovery().reason(),
                execution.recovery().coordinated(),
                execution.recovery().lastOutcome())
                + "," + NavigationTerminalDiagnostics.referenceStabilityDetails(execution.recovery().reference())
                + "," + NavigationTerminalDiagnostics.probeLoadDetails(execution.recovery().load())
                + String.format(java.util.Locale.ROOT, ",axialBudget=(available=%s,acceleration=%.3f,braking=%.3f,response=%.3f)",
                axial.available(), axial.acceleration(), axial.braking(), axial.responseSeconds());
    }

    /**
     * Plans bank at the current world speed with no flexible approach.
     */
    FixedWingGuidance.Settings update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward,
            NavigationThrustSnapshot thrust
    ) {
        return update(settings, vehicle, bodyForward, thrust, vehicle.worldSpeed());
    }

    FixedWingGuidance.Settings update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward,
            NavigationThrustSnapshot thrust,
            double plannedSpeed
    ) {
        return update(settings, vehicle, bodyForward, thrust, plannedSpeed, false);
    }

    /**
     * The search speed for the speed limit equals the planned speed here.
     */
    FixedWingGuidance.Settings update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward,
            NavigationThrustSnapshot thrust,
            double plannedSpeed,
            boolean flexibleApproach
    ) {
        return update(settings, vehicle, bodyForward, thrust, plannedSpeed,
                flexibleApproach, plannedSpeed, false);
    }

    /**
     * Plans bank at turnSpeed while the power speed limit is searched up to cruiseSpeed;
     * separateTurnSpeed stops that limit from replacing the turn speed.
     */
    FixedWingGuidance.Settings updateOrbit(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward,
            NavigationThrustSnapshot thrust,
            double cruiseSpeed,
            double turnSpeed
    ) {
        return update(settings, vehicle, bodyForward, thrust, turnSpeed,
                true, cruiseSpeed, true);
    }

    private FixedWingGuidance.Settings update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward,
            NavigationThrustSnapshot thrust,
            double plannedSpeed,
            boolean flexibleApproach,
            double searchSpeed,
            boolean separateTurnSpeed
    ) {
        double now = vehicle.physicsTimeSeconds();
        // Cached only so telemetry can report them.
        execution = settings.execution();
        axial = settings.axial();
        // A thrust snapshot taken for another vehicle object (reference comparison) is ignored, as
        // if no thrust were known.
        if (thrust != null && thrust.available() && thrust.vehicle() != vehicle) {
            thrust = null;
        }
        FixedWingManeuverModel.Estimate currentModel = settings.maneuverModel();
        // Counts as a change when readiness flips, mass moves more than 5% (1000 to 1040 is 40,
        // under the 50 threshold) or roll acceleration moves more than max(0.01, 25%).
        boolean modelChanged = currentModel.ready() != previousModel.ready() || currentModel.ready()
                && (Math.abs(currentModel.mass() - previousModel.mass()) > currentModel.mass() * 0.05D
                || Math.abs(currentModel.rollAcceleration() - previousModel.rollAcceleration())
                > Math.max(0.01D, currentModel.rollAcceleration() * 0.25D));
        // Returns before any field is written, so a negative clock leaves all state untouched.
        if (now < 0.0D) {
            return settings;
        }
        // Any change of identity, model, thrust epochs or a backwards clock drops all learned
        // values to defaults.
        if (modelChanged || !Objects.equals(structure, vehicle.structureId())
                || !Objects.equals(dimension, vehicle.dimensionId()) || now < time
                || thrust != null && thrust.available()
                && (topology != thrust.topologyEpoch() || session != thrust.sessionEpoch())) {
            time = Double.NaN;
            nextRefresh = deceleration = response = rollWait = stable = 0.0D;
            efficiency = 1.0D;
            limits = Limits.DEFAULT;
            command = NavigationControlCommand.Direction.INHERIT;
        }
        structure = vehicle.structureId();
        dimension = vehicle.dimensionId();
        previousModel = currentModel;
        if (thrust != null && thrust.available()) {
            topology = thrust.topologyEpoch();
            session = thrust.sessionEpoch();
        }
        // A second call in the same tick returns cached limits instead of sampling with dt 0.
        if (now == time) {
            return settings.withManeuver(limits);
        }
        double dt = Double.isNaN(time) ? 0.0D : now - time;
        Quaterniond q = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW());
        Vector3d forward = q.transform(new Vector3d(bodyForward));
        Vector3d up = q.transform(new Vector3d(0.0D, 1.0D, 0.0D));
        // Horizontal axis perpendicular to the nose; bank is the tilt of body-up toward it. With
        // the nose vertical this is near zero and stays unnormalized.
        Vector3d side = new Vector3d(forward).cross(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.lengthSquared() > 1.0e-9D) {
            side.normalize();
        }
        double bank = Math.atan2(up.dot(side), up.y);
        // Speed and heading use only the horizontal velocity; heading is atan2(z, x).
        double currentSpeed = Math.hypot(vehicle.worldVelocityX(), vehicle.worldVelocityZ());
        double currentHeading = Math.atan2(vehicle.worldVelocityZ(), vehicle.worldVelocityX());
        // Roll rate is the body angular velocity along the body forward axis, unsigned.
        double rollRate = Math.abs(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()).dot(bodyForward));
        // Learns only from gaps up to 0.5 s, above max(2, v1) and outside ground roll.
        if (dt > 0.0D && dt <= 0.5D
                && currentSpeed > Math.max(2.0D, settings.performance().v1())
                && !command.groundRoll()) {
            // Wraps the heading change into (-π, π], so 179° to -179° counts as +2°, not -358°.
            double rate = Math.atan2(Math.sin(currentHeading - heading), Math.cos(currentHeading - heading)) / dt;
            double acceleration = (currentSpeed - speed) / dt;
            double slip = Math.abs(FixedWingGuidance.headingError(
                    forward, new Vector3d(vehicle.worldVelocityX(), 0.0D, vehicle.worldVelocityZ())));
            // A steady turn means bank between 5° and 50°, roll rate under 3°/s, speed change
            // under 0.5/s, climb under 15% of speed and slip under 15°.
            boolean steady = Math.abs(bank) > Math.toRadians(5.0D)
                    && Math.abs(bank) < Math.toRadians(50.0D)
                    && rollRate < Math.toRadians(3.0D)
                    && Math.abs(acceleration) < 0.5D
                    && Math.abs(vehicle.worldVelocityY()) < currentSpeed * 0.15D
                    && slip < Math.toRadians(15.0D);
            stable = steady ? stable + dt : 0.0D;
            if (stable >= 1.0D && Math.abs(rate) > 0.005D && bank * rate > 0.0D) {
                // Ideal turn rate is g·tan(bank)/v, so this is the achieved fraction: rate 0.1,
                // speed 50, g 9.81, bank 30° gives 5 / 5.66 ≈ 0.88.
                double required = Math.abs(rate) * currentSpeed
                        / Math.max(0.01D, settings.gravity() * Math.tan(Math.abs(bank)));
                double measured = Math.max(0.25D, Math.min(1.0D, required));
                // Time constant is 2 s when efficiency drops and 15 s when it recovers, so losses
                // show quickly and gains slowly; dt 0.05 with 2 s gives weight ≈ 0.025.
                double weight = 1.0D - Math.exp(-dt / (measured < efficiency ? 2.0D : 15.0D));
                efficiency += (measured - efficiency) * weight;
            }
            // Positive when the bank falls short of the commanded turn bank.
            double error = Math.abs(command.turnBankRadians()) - Math.abs(bank);
            if (Math.abs(command.turnBankRadians()) > Math.toRadians(5.0D)
                    && error > Math.toRadians(3.0D)) {
                rollWait += dt;
                if (rollWait > 0.5D) {
                    // Time already waited plus the remaining error at the current roll rate
                    // (floored at 1°/s): 0.6 s waited, 10° left, 5°/s gives 2.6 s.
                    double measured = rollWait + error / Math.max(Math.toRadians(1.0D), rollRate);
                    response += (Math.min(20.0D, measured) - response)
                            * (1.0D - Math.exp(-dt / 2.0D));
                }
            } else {
                rollWait = 0.0D;
                response *= Math.exp(-dt / 30.0D);
            }
            // Only speed lost while banked counts; gains and wings-level samples pull the filter
            // toward zero with a 3 s time constant.
            double loss = Math.abs(bank) > Math.toRadians(5.0D)
                    ? Math.max(0.0D, -acceleration)
                    : 0.0D;
            deceleration += (loss - deceleration) * (1.0D - Math.exp(-dt / 3.0D));
        } else if (dt > 0.5D) {
            rollWait = 0.0D;
            stable = 0.0D;
        }
        // The sample is stored even when it was not used for learning, so the next dt is measured
        // from here.
        time = now;
        speed = currentSpeed;
        heading = currentHeading;
        // The 1e-9 tolerance stops rounding from skipping a due refresh.
        if (now + 1.0e-9D >= nextRefresh) {
            nextRefresh = now + 0.25D;
            refreshes++;
            FixedWingManeuverModel.Estimate model = settings.maneuverModel();
            // Planning speed is at least vr, the planned speed, the current speed and 1.
            double v = Math.max(settings.performance().vr(),
                    Math.max(plannedSpeed, Math.max(1.0D, currentSpeed)));
            double maxBank = Math.toRadians(Math.max(0.0D, settings.bankDegrees()));
            double margin = Double.NaN;
            double speedLimit = Double.POSITIVE_INFINITY;
            double powerAcceleration = Double.NaN;
            // Overwritten below whenever the model is ready.
            String source = efficiency < 0.999D || response > 0.0D ? "observed" : "fallback";
            if (model.ready()) {
                // With unbounded thrust the query is sized so that 80% of it covers drag at the
                // higher of v and searchSpeed at full bank plus deceleration; otherwise it is
                // zero.
                double query = thrust != null && thrust.hasUnboundedThrust()
                        ? Math.max(1.0e-6D, (model.drag(Math.max(v, searchSpeed), maxBank) + deceleration) / 0.80D)
                        : 0.0D;
                double thrustAcceleration = FixedWingManeuverModel.forwardAcceleration(
                        thrust, bodyForward, model, query);
                if (Double.isFinite(thrustAcceleration)) {
                    // Only 80% of the thrust acceleration is counted as available.
                    double available = 0.80D * thrustAcceleration;
                    powerAcceleration = available - deceleration;
                    if (flexibleApproach) {
                        // The floor is searchSpeed or 1.05·vr, whichever is lower, so the limit
                        // never drops below it.
                        double floor = Math.min(searchSpeed, settings.performance().vr() * 1.05D);
                        speedLimit = powerSpeed(model, available - deceleration, floor, searchSpeed);
                        if (!separateTurnSpeed) {
                            // Here v may fall below plannedSpeed when the power limit is lower
                            // than it, but not below current speed or vr.
                            v = Math.max(settings.performance().vr(), Math.max(currentSpeed, speedLimit));
                        }
                    }
                    // Ten halvings find the largest bank where drag plus deceleration fits
                    // available thrust, to within maxBank/1024 (about 0.06° for 60°).
                    double lo = 0.0D;
                    double hi = maxBank;
                    for (int i = 0; i < 10; i++) {
                        double mid = (lo + hi) * 0.5D;
                        if (model.drag(v, mid) + deceleration <= available) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    // Floored at 3° and never above the configured bank.
                    maxBank = Math.min(maxBank, Math.max(Math.toRadians(3.0D), lo));
                    // Negative when even the chosen bank, possibly the 3° floor, needs more than
                    // the available thrust.
                    margin = available - model.drag(v, maxBank) - deceleration;
                    source = margin < 0.0D ? "power_deficit" : "model_and_observed";
                } else {
                    source = "model_no_fresh_thrust";
                }
            }
            // Roll time uses the lower of planning and current speed; below, the slower of model
            // and observed response wins.
            double roll = model.ready()
                    ? model.rollTime(Math.max(1.0D, Math.min(v, currentSpeed)), maxBank)
                    : 0.0D;
            limits = new Limits(maxBank, efficiency, Math.max(roll, response), margin, source,
                    speedLimit, powerAcceleration);
        }
        return settings.withManeuver(limits);
    }

    /**
     * Static, so it reads only the limits already stored in settings; powerAcceleration already
     * has deceleration removed, so drag alone is compared. Twelve bisection steps with a 3° floor
     * run only when the full bank does not fit; without a finite powerAcceleration and a ready
     * model it falls back to the stored bank.
     */
    static double bankAtSpeed(FixedWingGuidance.Settings settings, double speed, double maximum) {
        Limits limits = settings.maneuver();
        FixedWingManeuverModel.Estimate model = settings.maneuverModel();
        if (Double.isFinite(limits.powerAcceleration()) && model.ready()) {
            if (model.drag(speed, maximum) <= limits.powerAcceleration()) {
                return maximum;
            }
            double lo = 0.0D;
            double hi = maximum;
            for (int i = 0; i < 12; i++) {
                double mid = (lo + hi) * 0.5D;
                if (model.drag(speed, mid) <= limits.powerAcceleration()) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            return Math.min(maximum, Math.max(Math.toRadians(3.0D), lo));
        }
        return Math.min(maximum, limits.bankRadians());
    }

    /**
     * Returns the requested speed when it is at or below the floor or its level drag fits.
     * Otherwise it steps down in 16 equal steps, then bisects 8 times between the first fitting
     * speed and the last failing one: requested 80, floor 40, first fit at 72.5 gives a result in
     * [72.5, 75] to about 0.01. If no step fits it returns the floor.
     */
    private static double powerSpeed(
            FixedWingManeuverModel.Estimate model,
            double available,
            double floor,
            double requested
    ) {
        if (requested <= floor || model.drag(requested, 0.0D) <= available) {
            return requested;
        }
        double upper = requested;
        for (int i = 1; i <= 16; i++) {
            double candidate = requested - (requested - floor) * i / 16.0D;
            if (model.drag(candidate, 0.0D) <= available) {
                double lower = candidate;
                for (int j = 0; j < 8; j++) {
                    double mid = (lower + upper) * 0.5D;
                    if (model.drag(mid, 0.0D) <= available) {
                        lower = mid;
                    } else {
                        upper = mid;
                    }
                }
                return lower;
            }
            upper = candidate;
        }
        return floor;
    }

    /**
     * thrustMargin is NaN without a model estimate, speedLimit is infinite when no limit applies,
     * and a NaN powerAcceleration makes bankAtSpeed use bankRadians instead.
     */
    record Limits(
            double bankRadians,
            double efficiency,
            double rollSeconds,
            double thrustMargin,
            String source,
            double speedLimit,
            double powerAcceleration
    ) {
        Limits(
                double bankRadians,
                double efficiency,
                double rollSeconds,
                double thrustMargin,
                String source,
                double speedLimit
        ) {
            this(bankRadians, efficiency, rollSeconds, thrustMargin, source,
                    speedLimit, Double.NaN);
        }

        Limits(
                double bankRadians,
                double efficiency,
                double rollSeconds,
                double thrustMargin,
                String source
        ) {
            this(bankRadians, efficiency, rollSeconds, thrustMargin, source,
                    Double.POSITIVE_INFINITY);
        }

        /**
         * 90° bank, full efficiency, no roll time, unknown margin and the "fallback" source.
         */
        static final Limits DEFAULT =
                new Limits(Math.PI * 0.5D, 1.0D, 0.0D, Double.NaN, "fallback");
    }
}
