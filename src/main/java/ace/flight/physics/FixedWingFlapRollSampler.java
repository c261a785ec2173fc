/*
 * Samples a roll-torque function over a flap angle range on a coarse grid, then refines twice
 * around the largest and smallest torques found. Every evaluation is cached by angle in a sorted
 * map, so no angle is evaluated twice.
 */
package ace.flight.physics;

import java.util.List;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;

/** Samples roll torque across a flap angle range and locates its extremes. */
final class FixedWingFlapRollSampler {
    private FixedWingFlapRollSampler() {
    }

    record Sample(double angle, double torque) {
    }
    record Result(List<Sample> samples, Sample positive, Sample negative) {
        /**
         * Exact-match lookup; an angle that was never sampled throws NoSuchElementException.
         */
        double at(double angle) {
            return samples.stream().filter(sample -> sample.angle == angle).findFirst().orElseThrow().torque;
        }
    }

    /** Rejects invalid angle ranges and non-finite torques. */
    static Result sample(FixedWingPerformance.AngleRange range, DoubleUnaryOperator torqueAt) {
        // Summing the bounds makes any NaN or infinite bound fail the finiteness test.
        if (!Double.isFinite(range.min() + range.max()) || range.min() > range.max() || range.min() < -180.0
                || range.max() > 180.0) {
            throw new IllegalArgumentException("Invalid roll angle range");
        }
        TreeMap<Double, Double> samples = new TreeMap<>();
        // computeIfAbsent memoizes torqueAt; a non-finite torque throws before being stored.
        DoubleUnaryOperator sample = angle -> samples.computeIfAbsent(
                angle,
                value -> {
                    double torque = torqueAt.applyAsDouble(value);
                    if (!Double.isFinite(torque)) {
                        throw new IllegalArgumentException("Invalid roll torque");
                    }
                    return torque;
                }).doubleValue();
        double neutral = Math.max(range.min(), Math.min(range.max(), 0.0));
        sample.applyAsDouble(neutral);
        // Grid spacing is at most 15 degrees. Example: range -30 to 40 gives 5 segments of 14
        // degrees, then probe offsets of 7 and 3.5 around each peak.
        int segments = Math.max(1, (int) Math.ceil((range.max() - range.min()) / 15.0));
        for (int i = 0; i <= segments; i++) {
            // The last point uses max exactly rather than a computed value that may round.
            sample.applyAsDouble(i == segments
                    ? range.max()
                    : range.min() + (range.max() - range.min()) * i / segments);
        }
        double offset = (range.max() - range.min()) / segments / 2.0;
        // Refine around the provisional peaks twice, halving the probe offset each pass.
        for (int refinement = 0; refinement < 2; refinement++) {
            Result current = result(samples);
            for (double peak : new double[] { current.positive.angle, current.negative.angle }) {
                sample.applyAsDouble(Math.max(range.min(), peak - offset));
                sample.applyAsDouble(Math.min(range.max(), peak + offset));
            }
            offset /= 2.0;
        }
        return result(samples);
    }

    private static Result result(TreeMap<Double, Double> samples) {
        List<Sample> values = samples.entrySet().stream()
                .map(entry -> new Sample(entry.getKey(), entry.getValue()))
                .toList();
        // The map always holds at least the neutral sample. Strict comparisons over ascending
        // angles keep the lowest angle on ties.
        Sample positive = values.getFirst();
        Sample negative = positive;
        for (Sample sample : values) {
            if (sample.torque > positive.torque) {
                positive = sample;
            }
            if (sample.torque < negative.torque) {
                negative = sample;
            }
        }
        return new Result(values, positive, negative);
    }
}
