/*
 * Keeps a rolling window of about one second of braking and response samples. Each update reports
 * the weakest braking and slowest response over the window together with the current inputs. Time
 * is summed from the dt values passed to update, and an invalid or large dt discards the window.
 */
package ace.flight.navigation;

import java.util.ArrayDeque;

/** Worst braking and response seen over the last second of samples. */
final class FixedWingStraightAuthority {
    record Cost(double braking, double response) {}

    private record Sample(double time, double braking, double response) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private double time = Double.NaN;

    FixedWingStraightAuthority() {
    }

    FixedWingStraightAuthority(FixedWingStraightAuthority other) {
        samples.addAll(other.samples);
        time = other.time;
    }

    void reset() {
        samples.clear();
        time = Double.NaN;
    }

    Cost update(FixedWingGuidance.Settings settings, double dt,
                double speed, double physicalBraking) {
        // A non-finite, negative or over-0.25 s gap restarts the window from this call.
        if (!Double.isFinite(dt) || dt < 0.0D || dt > 0.25D) {
            reset();
            dt = 0.0D;
        }
        if (!Double.isFinite(this.time)) this.time = 0.0D;
        double response = FixedWingGuidance.rollSeconds(settings, speed, 0.0D,
                FixedWingGuidance.maneuverBankRadians(settings, speed))
                + FixedWingSegmentSpeed.responseSeconds(settings);
        // Duplicate invocations remain idempotent for one inner-loop sample.
        if (dt > 0.0D || samples.isEmpty()) {
            this.time += dt;
            samples.addLast(new Sample(this.time, physicalBraking, response));
            // Drops samples older than one second. Example: at time 1.30 a sample at 0.25 is
            // removed and one at 0.30 stays.
            while (!samples.isEmpty() && samples.peekFirst().time() < this.time - 1.0D) {
                samples.removeFirst();
            }
        }
        // The current inputs always count, even when no sample was added, but only the current
        // braking is floored at zero.
        double braking = Math.max(0.0D, physicalBraking);
        double latest = response;
        for (Sample sample : samples) {
            braking = Math.min(braking, sample.braking());
            latest = Math.max(latest, sample.response());
        }
        return new Cost(braking, latest);
    }
}
