/*
 * Two allocation modes plus helpers that measure three-component vectors. Unknown ids and names
 * fall back to BALANCED. Tolerances grow with target magnitude, so a torque target of norm 1000
 * gives 0.05 + 0.01 = 0.06.
 */
package ace.flight.physics;

public enum AllocationPriority {
    BALANCED,
    TORQUE_PRIORITY;

    public static AllocationPriority fromId(int id) {
        // Any id other than TORQUE_PRIORITY's ordinal (1), including negative ones, maps to
        // BALANCED.
        return id == TORQUE_PRIORITY.ordinal() ? TORQUE_PRIORITY : BALANCED;
    }

    public static AllocationPriority fromName(String name) {
        return TORQUE_PRIORITY.name().equals(name) ? TORQUE_PRIORITY : BALANCED;
    }

    public static double torqueTolerance(double[] target) {
        return 0.05 + 1.0e-5 * norm(target);
    }

    public static double forceTolerance(double[] target) {
        return 0.01 + 1.0e-5 * norm(target);
    }

    public static double error(double[] actual, double[] target) {
        // Uses only the first three components, so both arrays need at least three entries.
        double sum = 0.0;
        for (int i = 0; i < 3; i++) {
            double d = actual[i] - target[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    private static double norm(double[] v) {
        return error(v, new double[]{0.0, 0.0, 0.0});
    }
}
