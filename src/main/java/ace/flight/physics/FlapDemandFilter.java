/*
 * Smooths force and torque demand vectors with a per-component first-order exponential filter
 * whose gain is alpha = 1 - exp(-dt / tau). The first update after construction or reset seeds the
 * state with the raw input and returns it as is. Later updates move each component toward its raw
 * value, switching to the fast time constant when that component reverses sign or drops to 60
 * percent or less of its filtered magnitude. During joint braking, reversed torque components are
 * zeroed and all torque components use the fast constant. Each call returns a Demand built from
 * copies of the state.
 */
package ace.flight.physics;

/**
 * Low-pass filter for the force and torque demand passed to the flap allocator.
 *
 * <p>Component reversals and strong releases use the faster time constant so the
 * filtered demand does not lag behind a sign change or a large drop in demand.</p>
 */
public final class FlapDemandFilter {
    /**
     * Clones both arrays in the compact constructor so a returned Demand never shares the filter's
     * buffers; a null array throws NullPointerException.
     */
    public record Demand(double[] force, double[] torque) {
        public Demand {
            force = force.clone();
            torque = torque.clone();
        }
    }

    private final double timeConstantSeconds;
    private final double fastResponseTimeConstantSeconds;
    private final double[] filteredForce = new double[3];
    private final double[] filteredTorque = new double[3];
    private boolean initialized;

    public FlapDemandFilter(double timeConstantSeconds) {
        // With one time constant the fast and normal gains are equal, so reversals and releases
        // get no speed-up.
        this(timeConstantSeconds, timeConstantSeconds);
    }

    public FlapDemandFilter(double timeConstantSeconds, double fastResponseTimeConstantSeconds) {
        if (!Double.isFinite(timeConstantSeconds) || timeConstantSeconds <= 0.0) {
            throw new IllegalArgumentException("timeConstantSeconds must be positive");
        }
        if (!Double.isFinite(fastResponseTimeConstantSeconds) || fastResponseTimeConstantSeconds <= 0.0) {
            throw new IllegalArgumentException("fastResponseTimeConstantSeconds must be positive");
        }
        this.timeConstantSeconds = timeConstantSeconds;
        this.fastResponseTimeConstantSeconds = fastResponseTimeConstantSeconds;
    }

    public Demand update(double[] rawForce, double[] rawTorque, double timeStepSeconds) {
        return update(rawForce, rawTorque, timeStepSeconds, false);
    }

    public Demand update(double[] rawForce, double[] rawTorque, double timeStepSeconds, boolean jointBraking) {
        if (!initialized) {
            copyFinite(rawForce, filteredForce);
            copyFinite(rawTorque, filteredTorque);
            initialized = true;
            return snapshot();
        }
        // A missing, zero, negative or non-finite step falls back to 0.05 seconds.
        double dt = Double.isFinite(timeStepSeconds) && timeStepSeconds > 0.0 ? timeStepSeconds : 0.05;
        // -expm1(-x) equals 1 - e^-x without cancellation for small steps; for dt 0.05 and tau
        // 0.25 the gain is about 0.181.
        double normalAlpha = -Math.expm1(-dt / timeConstantSeconds);
        double fastResponseAlpha = -Math.expm1(-dt / fastResponseTimeConstantSeconds);
        updateComponents(rawForce, filteredForce, normalAlpha, fastResponseAlpha);
        if (jointBraking) {
            // Each torque component is handled on its own: a component whose sign reverses
            // is cleared so the new direction is admitted immediately, while the other
            // components keep their filtered values.
            for (int i = 0; i < filteredTorque.length; i++) {
                double raw = component(rawTorque, i);
                if (isMeaningfulReversal(raw, filteredTorque[i])) {
                    filteredTorque[i] = 0.0;
                }
            }
            // While braking, all torque components follow the raw demand at the fast rate.
            updateComponents(rawTorque, filteredTorque, fastResponseAlpha, fastResponseAlpha);
        } else {
            updateComponents(rawTorque, filteredTorque, normalAlpha, fastResponseAlpha);
        }
        return snapshot();
    }

    /**
     * Clearing initialized makes the next update reseed from the raw input instead of blending.
     */
    public void reset() {
        initialized = false;
        for (int i = 0; i < 3; i++) {
            filteredForce[i] = 0.0;
            filteredTorque[i] = 0.0;
        }
    }

    private Demand snapshot() {
        return new Demand(filteredForce, filteredTorque);
    }

    private static void copyFinite(double[] source, double[] destination) {
        for (int i = 0; i < destination.length; i++) {
            destination[i] = component(source, i);
        }
    }

    private static final double COMPONENT_EPSILON = 1.0e-6;
    private static final double FAST_RELEASE_RATIO = 0.60;

    private static void updateComponents(double[] raw, double[] filtered, double normalAlpha, double fastResponseAlpha) {
        for (int i = 0; i < filtered.length; i++) {
            double rawValue = component(raw, i);
            // Example: filtered 10 and raw 5 is a strong release because 5 <= 6, so this step uses
            // the fast gain.
            double alpha = shouldUseFastResponse(rawValue, filtered[i]) ? fastResponseAlpha : normalAlpha;
            filtered[i] += alpha * (rawValue - filtered[i]);
        }
    }

    private static boolean shouldUseFastResponse(double raw, double filtered) {
        return isMeaningfulReversal(raw, filtered) || isStrongRelease(raw, filtered);
    }

    private static boolean isMeaningfulReversal(double raw, double filtered) {
        // Both values must exceed the epsilon, so a move to or from near zero is never a reversal.
        return Math.abs(raw) > COMPONENT_EPSILON
                && Math.abs(filtered) > COMPONENT_EPSILON
                && Math.signum(raw) != Math.signum(filtered);
    }

    private static boolean isStrongRelease(double raw, double filtered) {
        return Math.abs(filtered) > COMPONENT_EPSILON
                && Math.abs(raw) <= Math.abs(filtered) * FAST_RELEASE_RATIO;
    }

    private static double component(double[] values, int index) {
        // A null array, an index past its end, or a NaN or infinite entry all read as zero.
        return values != null && index < values.length && Double.isFinite(values[index]) ? values[index] : 0.0;
    }
}
