package ace.flight.api;

/**
 * Thrust capacity of a thruster. A zero maximum is valid.
 */
public record FCCThrustCapacity(boolean unbounded, double maximum) {

    /* Solver limit semantics:
     * UNBOUNDED_LIMIT (-1) unbounded;
     * > 0 bounded: at most this magnitude;
     * = 0 disabled;
     * NaN/Inf and other negative values are invalid. */
    public static final FCCThrustCapacity UNBOUNDED = new FCCThrustCapacity(true, 0.0);
    /**
     * Shares the sentinel value with UNBOUNDED's zero maximum only through solverLimit, so an
     * unbounded capacity never stores -1 itself.
     */
    public static final double UNBOUNDED_LIMIT = -1.0;

    public FCCThrustCapacity {
        // An unbounded capacity must carry a zero maximum, so two unbounded instances always
        // compare equal.
        if (!Double.isFinite(maximum) || maximum < 0.0 || (unbounded && maximum != 0.0)) {
            throw new IllegalArgumentException("invalid thrust capacity");
        }
    }

    public static FCCThrustCapacity bounded(double maximum) {
        // Unlike the constructor, this clamps instead of throwing: bounded(-5) and bounded(NaN)
        // both give a disabled capacity with maximum 0.
        return new FCCThrustCapacity(false, Double.isFinite(maximum) ? Math.max(0.0, maximum) : 0.0);
    }

    public double solverLimit() {
        return unbounded ? UNBOUNDED_LIMIT : maximum;
    }

    public static boolean isUnbounded(double limit) {
        return limit == UNBOUNDED_LIMIT;
    }

    /**
     * The sentinel -1 passes here while -0.5 or -2 fail, because only the exact value -1 counts as
     * unbounded.
     */
    public static boolean valid(double limit) {
        return Double.isFinite(limit) && (limit >= 0.0 || isUnbounded(limit));
    }

    public static boolean enabled(double limit) {
        return limit > 0.0 || isUnbounded(limit);
    }

    /**
     * The sentinel is passed through unscaled, so scaling an unbounded limit by 0.5 still yields
     * -1 rather than -0.5.
     */
    public static double scale(double limit, double factor) {
        return isUnbounded(limit) ? limit : limit * factor;
    }

    /**
     * Example: limit -1 with request 30 gives 30; limit 20 with request 30 gives 20; a negative
     * request on an unbounded limit gives 0.
     */
    public static double queryBound(double limit, double requested) {
        return isUnbounded(limit) ? Math.max(0.0, requested) : Math.max(0.0, limit);
    }

    /* Rejects NaN/Inf; accepts [0, 90] or exactly 180. */
    public static boolean validHalfAngle(double angle) {
        return Double.isFinite(angle) && (angle >= 0.0 && angle <= 90.0 || angle == 180.0);
    }
}
