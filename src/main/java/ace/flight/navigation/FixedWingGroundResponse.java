/*
 * Runs a ground braking probe as a state machine advanced by update. It commands a drive at the
 * reference speed, then a stop, and derives a braking value from the measured speed loss. Progress
 * belongs to one structure, dimension, axial environment and demand. A change in any of these, a
 * time gap over 0.25 s, a backward clock, or an ineligible sample resets it. Each 2 s held in
 * VERIFIED raises the probe speed by 0.25, up to 2.0.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingStoppingDistance;

import java.util.Objects;
import java.util.UUID;

// Verifies ground braking by driving slowly, commanding a stop and measuring the resulting deceleration.
final class FixedWingGroundResponse {
    enum Phase { IDLE, DRIVE, STOP, VERIFIED, FAILED }
    record Decision(double braking, double speed, boolean active, String reason) {}

    private Phase phase = Phase.IDLE;
    private double time = Double.NaN;
    private double elapsed;
    private double startSpeed;
    private double startTime;
    private double measuredBrake;
    private double testedSpeed;
    /**
     * Probe drive speed, starting at 0.5, raised in 0.25 steps up to 2.0, and restored to 0.5 by
     * reset.
     */
    private double reference = 0.5;
    private double verifiedAge;
    private UUID structure;
    private String dimension;
    private FixedWingPitchTrim.Environment environment;
    private FixedWingAxialDemand demand;

    FixedWingGroundResponse() {}
    FixedWingGroundResponse(FixedWingGroundResponse source) {
        phase = source.phase;
        time = source.time;
        elapsed = source.elapsed;
        startSpeed = source.startSpeed;
        startTime = source.startTime;
        measuredBrake = source.measuredBrake;
        testedSpeed = source.testedSpeed;
        reference = source.reference;
        verifiedAge = source.verifiedAge;
        structure = source.structure;
        dimension = source.dimension;
        environment = source.environment;
        demand = source.demand;
    }


    /**
     * The identity fields stay as they are; startSpeed and startTime are rewritten before STOP
     * reads them.
     */
    void reset() {
        phase = Phase.IDLE;
        time = Double.NaN;
        verifiedAge = 0.0;
        testedSpeed = 0.0;
        measuredBrake = 0.0;
        elapsed = 0.0;
        reference = 0.5;
    }

    Decision update(NavigationVehicleStateSnapshot v, FixedWingGuidance.Settings settings,
            boolean eligible, double speed, double remaining, double cruise, boolean modelVerified) {
        // Physics time is preferred; a negative value falls back to the sampled nanosecond clock.
        double now = v.physicsTimeSeconds() >= 0.0 ? v.physicsTimeSeconds() : v.sampledNanos() * 1.0e-9;
        double dt = Double.isFinite(time) ? now - time : 0.0;
        // Because structure starts null, the first sample never counts as changed.
        boolean changed = structure != null && (!structure.equals(v.structureId())
                || !dimension.equals(v.dimensionId())
                || !Objects.equals(environment, settings.axial().environment())
                || !Objects.equals(demand, settings.demand()));
        if (changed || dt < 0.0 || dt > 0.25 || !eligible || cruise <= 0.0
                || "confirmed_zero".equals(settings.axial().brakingStatus())
                || "sample_unavailable".equals(settings.axial().brakingStatus())
                || !settings.axial().available()
                || settings.stopping().status() == FixedWingStoppingDistance.Status.NO_BRAKING) {
            reset();
        }
        structure = v.structureId();
        dimension = v.dimensionId();
        environment = settings.axial().environment();
        demand = settings.demand();
        // The first sample and any discontinuity contribute no elapsed time.
        if (!Double.isFinite(time) || changed || dt < 0.0 || dt > 0.25) dt = 0.0;
        time = now;
        if (!eligible || cruise <= 0.0 || "confirmed_zero".equals(settings.axial().brakingStatus())
                || "sample_unavailable".equals(settings.axial().brakingStatus())
                || !settings.axial().available()
                || settings.stopping().status() == FixedWingStoppingDistance.Status.NO_BRAKING) {
            return new Decision(0.0, 0.0, false, "ground_response_ineligible");
        }
        // A verified model parks the probe in IDLE but keeps reference and the measured brake.
        if (modelVerified) {
            phase = Phase.IDLE;
            elapsed = 0.0;
            return new Decision(0.0, 0.0, false, "model_verified");
        }
        // Example: reference 0.5 gives a margin of 12.5, and reference 2.0 gives 17.
        double margin = 11.0 + reference * 3.0;
        // Too little remaining distance forces an immediate stop from IDLE or DRIVE.
        if (remaining <= margin && (phase == Phase.IDLE || phase == Phase.DRIVE)) {
            phase = Phase.STOP;
            startSpeed = speed;
            startTime = now;
            elapsed = 0.0;
        }
        if (dt > 0.0) elapsed += dt;
        // Driving starts only from near standstill with room to spare.
        if (phase == Phase.IDLE && speed <= 0.1 && remaining > margin) {
            phase = Phase.DRIVE;
            elapsed = 0.0;
        }
        if (phase == Phase.DRIVE) {
            // Running more than 0.25 above the probe speed fails the probe.
            if (speed > reference + 0.25) {
                phase = Phase.FAILED;
                measuredBrake = 0.0;
            } else if (elapsed >= 0.5 && speed >= Math.min(0.15, reference * 0.5) || elapsed >= 1.5) {
                phase = Phase.STOP;
                startSpeed = speed;
                startTime = now;
                elapsed = 0.0;
            }
        }
        if (phase == Phase.STOP) {
            double duration = now - startTime;
            if (duration >= 0.15 && startSpeed >= 0.1 && speed <= 0.05) {
                // Example: from 0.5 down to 0.03 over 0.4 s is 1.175 per second, stored as 0.5875.
                // Values are capped at 2.0.
                double observed = (startSpeed - speed) / duration;
                if (Double.isFinite(observed) && observed > 0.02) {
                    measuredBrake = Math.min(2.0, observed * 0.5);
                    testedSpeed = startSpeed;
                    phase = Phase.VERIFIED;
                    elapsed = 0.0;
                    verifiedAge = 0.0;
                } else phase = Phase.FAILED;
            } else if (elapsed >= 2.5) {
                phase = Phase.FAILED;
                measuredBrake = 0.0;
            }
        }
        if (phase == Phase.VERIFIED) {
            verifiedAge += dt;
            // Speed more than 0.1 above the tested speed triggers a new stop measurement at that
            // speed.
            if (speed > testedSpeed + 0.1) {
                phase = Phase.STOP;
                startSpeed = speed;
                startTime = now;
                elapsed = 0.0;
            } else if (verifiedAge >= 2.0 && remaining > 11.0 + (reference + 0.25) * 3.0) {
                // Step the probe speed up once the current one has held verified long enough.
                reference = Math.min(2.0, reference + 0.25);
                phase = Phase.DRIVE;
                elapsed = 0.0;
            }
        }
        // Only VERIFIED reports braking, only DRIVE and VERIFIED report a speed (capped at
        // cruise), and IDLE is inactive.
        return switch (phase) {
            case DRIVE -> new Decision(0.0, Math.min(cruise, reference), true, "bounded_ground_stop_probe");
            case STOP -> new Decision(0.0, 0.0, true, "ground_stop_validation");
            case VERIFIED -> new Decision(measuredBrake, Math.min(cruise, reference), true, "measured_ground_recovery");
            case FAILED -> new Decision(0.0, 0.0, true, "ground_stop_unverified");
            default -> new Decision(0.0, 0.0, false, "none");
        };
    }

    String telemetry() {
        return "(phase=" + phase + ",testedSpeed=" + testedSpeed + ",braking="
                + measuredBrake + ",reference=" + reference + ")";
    }
}
