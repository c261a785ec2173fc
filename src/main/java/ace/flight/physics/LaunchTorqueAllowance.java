/*
 * Holds a per-thread torque allowance vector. Inside a begin/close scope, set stores a finite
 * vector, and torque error is then measured to the nearest point on the segment from target to
 * target plus allowance. The scope starts with a zero vector, which active treats as off, so
 * errors stay plain until set is called.
 */
package ace.flight.physics;

public final class LaunchTorqueAllowance implements AutoCloseable {
    private static final ThreadLocal<double[]> CURRENT = new ThreadLocal<>();
    /**
     * Captured before the constructor installs a fresh zero vector, and restored by close.
     */
    private final double[] previous = CURRENT.get();

    private LaunchTorqueAllowance() { CURRENT.set(new double[3]); }
    public static LaunchTorqueAllowance begin() { return new LaunchTorqueAllowance(); }

    public static void set(double[] torque) {
        // Calling set outside a scope throws instead of leaking a value into the thread.
        if (CURRENT.get() == null) throw new IllegalStateException("No physics step scope");
        double[] value = torque.clone();
        for (double v : value)
            if (!Double.isFinite(v))
                throw new IllegalArgumentException("Nonfinite allowance");
        CURRENT.set(value);
    }

    public static double[] current() {
        double[] value = CURRENT.get();
        // Returns a copy, or zeros without a scope, so callers cannot alter the stored allowance.
        return value == null ? new double[3] : value.clone();
    }

    public static boolean active() {
        double[] value = CURRENT.get();
        return value != null && value[0] * value[0] + value[1] * value[1] + value[2] * value[2] > 1.0e-20;
    }

    public static double error(double[] actual, double[] target) {
        if (!active()) return AllocationPriority.error(actual, target);
        double[] allowed = center(actual, target);
        return AllocationPriority.error(actual, allowed);
    }

    /**
     * Projects actual minus target onto the allowance and clamps t to [0, 1]. For target 0,
     * allowance (10,0,0) and actual (4,3,0), t is 0.4 and the center is (4,0,0). Actual (15,0,0)
     * clamps to t = 1, giving (10,0,0).
     */
    private static double[] center(double[] actual, double[] target) {
        double[] value = CURRENT.get(); double dot = 0.0, length = 0.0;
        for (int i = 0; i < 3; i++) {
            dot += (actual[i] - target[i]) * value[i];
            length += value[i] * value[i];
        }
        double t = length > 1.0e-20 ? Math.max(0.0, Math.min(1.0, dot / length)) : 0.0;
        return new double[]{target[0] + t * value[0], target[1] + t * value[1], target[2] + t * value[2]};
    }

    /**
     * Modifies actual in place, pulling it toward the allowed point so its error is at most
     * maximum while keeping its direction from that point.
     */
    public static void project(double[] actual, double[] target, double maximum) {
        double[] allowed = active() ? center(actual, target) : target;
        double length = AllocationPriority.error(actual, allowed);
        if (length > maximum) for (int i = 0; i < 3; i++)
            actual[i] = allowed[i] + (actual[i] - allowed[i]) * maximum / length;
    }

    @Override public void close() { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); }
}
