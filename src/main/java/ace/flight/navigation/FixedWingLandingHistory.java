/*
 * Keeps the most recent settings that reported positive braking, together with the vehicle sample
 * taken with them, so that a later tick without a braking figure can reuse a shrinking copy of
 * that value. resolve is called once per tick. A positive braking value replaces the stored
 * evidence. A missing demand, unavailable limits, a "sample_unavailable" or "confirmed_zero"
 * status, or any mismatch against the stored sample clears it. The copy constructor shares the
 * same settings and snapshot references rather than duplicating them.
 */
package ace.flight.navigation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Keeps one conservative braking fact across brief telemetry gaps.
 */
final class FixedWingLandingHistory {
    /**
     * Both fields are set together and cleared together, so a stored value is either a complete
     * pair or none at all.
     */
    private FixedWingGuidance.Settings previous;
    private NavigationVehicleStateSnapshot sample;

    FixedWingLandingHistory() {
    }

    FixedWingLandingHistory(FixedWingLandingHistory other) {
        previous = other.previous;
        sample = other.sample;
    }

    void reset() {
        previous = null;
        sample = null;
    }

    FixedWingGuidance.Settings resolve(
            FixedWingGuidance.Settings current,
            NavigationVehicleStateSnapshot vehicle
    ) {
        FixedWingAxialBudget.Limits limits = current.axial();
        if (current.demand() == null
                || !limits.available()
                || "sample_unavailable".equals(limits.brakingStatus())) {
            reset();
            return current;
        }
        // Fresh positive braking becomes the evidence that later ticks may reuse, and it is
        // returned unchanged.
        if (limits.braking() > 0.0) {
            previous = current;
            sample = vehicle;
            return current;
        }
        if ("confirmed_zero".equals(limits.brakingStatus())) {
            reset();
            return current;
        }
        // Reuse only immediately prior evidence, then decay it: the held
        // braking shrinks linearly by up to 20% over the 0.5 s window.
        if (previous == null || sample == null) {
            return current;
        }
        // Gap in physics time since the evidence was recorded; a negative gap (time running
        // backwards) fails the check below.
        double age = vehicle.physicsTimeSeconds() - sample.physicsTimeSeconds();
        Quaterniond old = rotation(sample);
        Quaterniond now = rotation(vehicle);
        // The held value is reused only when the state is essentially unchanged: under 0.5 s old,
        // same structure and dimension, equal demand, environment and stopping estimate, and a
        // speed change within max(2, 20%) (about 6 at 30). The nose axis (+X) must stay within 5°
        // and the up axis (+Y) within 10°, checked by comparing dot products of the rotated unit
        // vectors against cosines.
        boolean same = age >= 0.0
                && age <= 0.5
                && vehicle.structureId().equals(sample.structureId())
                && vehicle.dimensionId().equals(sample.dimensionId())
                && current.demand().equals(previous.demand())
                && current.axial().environment().equals(previous.axial().environment())
                && current.stopping().equals(previous.stopping())
                && Math.abs(vehicle.worldSpeed() - sample.worldSpeed())
                        <= Math.max(2.0, sample.worldSpeed() * 0.20)
                && old.transform(new Vector3d(1, 0, 0))
                        .dot(now.transform(new Vector3d(1, 0, 0))) >= Math.cos(Math.toRadians(5.0))
                && old.transform(new Vector3d(0, 1, 0))
                        .dot(now.transform(new Vector3d(0, 1, 0))) >= Math.cos(Math.toRadians(10.0));
        if (!same) {
            reset();
            return current;
        }
        // Example: stored braking 4.0 at age 0.25 s gives 4.0 × (1 − 0.1) = 3.6.
        double braking = previous.axial().braking()
                * (1.0 - 0.2 * age / 0.5);
        // Current acceleration is kept, and the slower of the two response times is used. The
        // status string marks the braking figure as held rather than measured.
        return current.withAxial(new FixedWingAxialBudget.Limits(
                true,
                limits.acceleration(),
                braking,
                Math.max(limits.responseSeconds(), previous.axial().responseSeconds()),
                vehicle,
                limits.environment(),
                "held_for_refresh"));
    }

    private static Quaterniond rotation(NavigationVehicleStateSnapshot state) {
        return new Quaterniond(
                state.quaternionX(),
                state.quaternionY(),
                state.quaternionZ(),
                state.quaternionW());
    }
}
