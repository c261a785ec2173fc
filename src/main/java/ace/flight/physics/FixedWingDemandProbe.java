/*
 * Searches, per direction, for the largest axial acceleration and braking a fixed-wing force
 * allocation can be shown to deliver. It feeds a caller's solver successively larger force targets
 * and scores each result with FixedWingAxialAuthority.verifiedCapacity. Index 0 holds acceleration
 * and index 1 braking in every per-direction array, and that state persists between query calls
 * until reset clears it. Queries need a non-decreasing clock and an unchanged demand: a backward
 * step, a gap over 0.25 s or a different demand restarts the search. The static response helper
 * uses none of this state.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialDemand;

import org.joml.Vector3d;

/**
 * Probes the axial acceleration and braking a fixed-wing allocation can
 * verifiably achieve. Each direction grows a numeric target from verified
 * results, backs off when progress stalls and restarts the search without a
 * seed when it stops producing output.
 */
public final class FixedWingDemandProbe {

    /** Optimizing rounds granted after a reset or a lost certificate. */
    public static final int BURST_ROUNDS = 16;
    /** Optimization cadence once a direction meets demand or has gone quiet. */
    public static final double REFRESH_SECONDS = 0.5;

    /**
     * Input to one solver call: the desired net force as x, y, z, the seed to start from (null for
     * a cold solve), whether the solver may optimize, and, on a cold restart, the seed the probe
     * still holds.
     */
    public record Call(double[] netForce, TorquePriorityAllocation.ControlledResult previous,
                       boolean optimize, TorquePriorityAllocation.ControlledResult retained) {
        /**
         * Ordinary calls carry no separately retained seed.
         */
        public Call(double[] netForce, TorquePriorityAllocation.ControlledResult previous,
                    boolean optimize) {
            this(netForce, previous, optimize, null);
        }
    }
    /**
     * The candidate may be kept as a later seed, while composed supplies the actual force and
     * torque that are verified and recorded.
     */
    public record Trial(TorquePriorityAllocation.ControlledResult candidate, AllocationResult composed) {}
    @FunctionalInterface public interface Solver { Trial solve(Call call); }
    /**
     * achieved is 0.0 whenever certified is false; reason is verified, no_direction_output,
     * primary_check_failed, awaiting_refresh or solver_failed.
     */
    public record Direction(double achieved, boolean certified, String reason) {}
    /**
     * queries counts solver calls made by one query, and optimizations counts those allowed to
     * optimize, failed ones included.
     */
    public record Result(Direction acceleration, Direction braking, int queries, int optimizations) {}

    /**
     * Seed for the next solve per direction; null means the next solve starts without one.
     */
    private final TorquePriorityAllocation.ControlledResult[] seeds =
            new TorquePriorityAllocation.ControlledResult[2];
    /**
     * Optimizing rounds that run regardless of cadence; refilled by reset or when a direction
     * loses a positive certified result.
     */
    private final int[] burst = {BURST_ROUNDS, BURST_ROUNDS};
    /**
     * NaN means no optimizing call yet, which makes the next advancing call optimize.
     */
    private final double[] lastOptimize = {Double.NaN, Double.NaN};
    /**
     * True when the previous call certified more than 1e-9; used to detect a lost certificate.
     */
    private final boolean[] previouslyCertified = new boolean[2];
    private double previousTime = Double.NaN;
    private FixedWingAxialDemand previousDemand;

    /**
     * Axial acceleration currently requested; zero or less makes the next query derive a fresh
     * start value.
     */
    private final double[] numericTarget = new double[2];
    /**
     * Growth step after a reached target, kept between 0.025 and the request.
     */
    private final double[] increment = {0.05, 0.05};
    /**
     * Last certified achievement from an optimizing call, the baseline for the progress tests.
     */
    private final double[] lastAchieved = new double[2];
    private final int[] stalled = new int[2];
    /**
     * At 8 or more, a direction below 98% of demand drops from the 0.1 s cadence to
     * REFRESH_SECONDS.
     */
    private final int[] quiet = new int[2];
    /**
     * Once true, only positive certified results replace the retained seed.
     */
    private final boolean[] positiveSeed = new boolean[2];
    private final int[] restarts = new int[2];
    private final int[] unproductive = new int[2];
    private final boolean[] restartPending = new boolean[2];
    /**
     * NEGATIVE_INFINITY lets the first quiet restart pass the 4 s spacing test at once.
     */
    private final double[] lastRestart = {
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
    };

    /** Numeric search state of one direction. */
    public record Continuation(double target, double increment, int stalled,
                               int quiet, int unproductive, int restarts,
                               boolean restartPending) {}
    /** Record of the latest solver attempt for one direction. */
    public record Attempt(double time, double target, String seed,
                          boolean optimized, double achieved,
                          boolean certified, double torqueError,
                          double transverseError, String reason) {}

    private final Attempt[] attempts = new Attempt[2];
    private Result lastResult;

    /** Latest completed query result, or null after reset. */
    public Result lastResult() {
        return lastResult;
    }

    /** Current search state for one direction index (0 acceleration, 1 braking). */
    public Continuation continuation(int direction) {
        return new Continuation(numericTarget[direction], increment[direction],
                stalled[direction], quiet[direction], unproductive[direction],
                restarts[direction], restartPending[direction]);
    }

    /** Latest allocation attempt for one direction index. */
    public Attempt attempt(int direction) {
        return attempts[direction];
    }

    /**
     * Clears both directions: no seed, full burst, increment 0.05 and target 0, so the next query
     * recomputes its start.
     */
    public void reset() {
        for (int i = 0; i < 2; i++) {
            seeds[i] = null; burst[i] = BURST_ROUNDS; lastOptimize[i] = Double.NaN; previouslyCertified[i] = false;
        }
        previousTime = Double.NaN; previousDemand = null; lastResult = null;
        for (int i = 0; i < 2; i++) {
            numericTarget[i] = 0.0; lastAchieved[i] = 0.0;
            increment[i] = 0.05;
            stalled[i] = 0;
            quiet[i] = 0;
            positiveSeed[i] = false;
            restarts[i] = 0;
            unproductive[i] = 0;
            restartPending[i] = false;
            lastRestart[i] = Double.NEGATIVE_INFINITY;
            attempts[i] = null;
        }
    }

    /** Current retained seed candidate for one direction index. */
    public TorquePriorityAllocation.ControlledResult candidate(int direction) {
        return seeds[direction];
    }

    /**
     * Runs one sample for both directions and also keeps the result for lastResult.
     * RuntimeExceptions raised while solving or verifying a direction are absorbed and reported as
     * solver_failed.
     */
    public Result query(double mass, Vector3d forward, double[] reference,
                               double[] torque, FixedWingAxialDemand demand,
                               double time, Solver solver) {
        if (!Double.isFinite(time) || !Double.isFinite(mass) || mass <= 0.0
                || !forward.isFinite() || forward.lengthSquared() < 1e-12) {
            throw new IllegalArgumentException("invalid_demand_sample");
        }
        // Runs before previousDemand is overwritten, so the comparison is with the prior sample's
        // demand; the first call skips the time test because previousTime is NaN.
        if ((Double.isFinite(previousTime) && (time < previousTime || time - previousTime > 0.25))
                || (previousDemand != null && !previousDemand.equals(demand))) {
            reset();
        }
        previousDemand = demand;
        /*
         * Repeated samples at the same time reuse retained state without
         * advancing the optimization schedule. Clock regression or a gap
         * resets it above.
         */
        boolean advancing = !Double.isFinite(previousTime) || time > previousTime;
        previousTime = time;
        // Every requested net force carries the reference's component perpendicular to this axis
        // unchanged.
        Vector3d axis = new Vector3d(forward).normalize();
        Vector3d transverse = new Vector3d(reference).fma(-new Vector3d(reference).dot(axis), axis);
        Direction[] values = new Direction[2];
        int queries = 0, optimizations = 0;
        for (int i = 0; i < 2; i++) {
            double requested = i == 0 ? demand.acceleration() : demand.braking();
            // Fresh start is the reference's axial contribution plus 0.05, floored at 0.05: mass
            // 1000 with reference·axis 200 gives 0.25 for acceleration and max(0.05, -0.15) = 0.05
            // for braking, each capped by the request.
            if (numericTarget[i] <= 0.0) {
                double start = Math.max(0.05, (i == 0 ? 1 : -1)
                        * new Vector3d(reference).dot(axis) / mass + 0.05);
                numericTarget[i] = Math.min(requested, start);
            }
            // Braking flips the axial sign: mass 1000 and target 0.3 put -300 along the axis.
            Vector3d vector = new Vector3d(transverse).fma(
                    (i == 0 ? 1 : -1) * mass * numericTarget[i], axis);
            double[] net = {vector.x, vector.y, vector.z};
            double cadence = lastAchieved[i] < requested * 0.98 && quiet[i] < 8 ? 0.1 : REFRESH_SECONDS;
            // The 1e-9 slack lets a call exactly one cadence later count as due despite rounding;
            // non-advancing repeat samples never optimize.
            boolean optimize = advancing && (burst[i] > 0 || !Double.isFinite(lastOptimize[i])
                    || time - lastOptimize[i] >= cadence - 1.0e-9);
            if (seeds[i] == null && !optimize) {
                // No retained seed and no optimization due: report without
                // calling the solver.
                attempts[i] = new Attempt(time, numericTarget[i], "awaiting_refresh",
                        false, 0.0, false, Double.NaN, Double.NaN,
                        "awaiting_refresh");
                values[i] = new Direction(0.0, false, "awaiting_refresh");
                continue;
            }
            double attemptedTarget = numericTarget[i];
            /*
             * A pending restart is consumed by the next optimizing call, which
             * solves without a seed and hands the retained seed along
             * separately.
             */
            boolean coldChallenge = optimize && restartPending[i];
            TorquePriorityAllocation.ControlledResult solveSeed =
                    coldChallenge ? null : seeds[i];
            String seedSource = coldChallenge ? "current_restart"
                    : solveSeed != null ? "retained" : "current";
            // Cleared before solving, so even a failing cold solve consumes the restart; the catch
            // block may set it again.
            if (optimize) restartPending[i] = false;
            queries++;
            try {
                Trial trial = solver.solve(new Call(net, solveSeed, optimize,
                        coldChallenge ? seeds[i] : null));
                double achieved = FixedWingAxialAuthority.verifiedCapacity(
                        mass, axis, reference, torque, trial.composed(), i == 0);
                // A non-finite capacity marks the trial uncertified.
                boolean certified = Double.isFinite(achieved);
                if (certified && achieved > 1.0e-9) {
                    unproductive[i] = 0;
                } else if (optimize) {
                    unproductive[i]++;
                }
                // fma below changes output in place, leaving its perpendicular part to compare
                // with transverse.
                Vector3d output = new Vector3d(trial.composed().actualForce());
                double axial = output.dot(axis);
                attempts[i] = new Attempt(time, attemptedTarget, seedSource, optimize,
                        certified ? achieved : 0.0, certified,
                        AllocationPriority.error(trial.composed().actualTorque(), torque),
                        output.fma(-axial, axis).distance(transverse),
                        certified ? (achieved > 0.0 ? "verified" : "no_direction_output")
                                : "primary_check_failed");
                // Until a positive seed exists, any trial's candidate replaces the seed;
                // afterwards, weaker trials leave it in place.
                if ((certified && achieved > 0.0) || !positiveSeed[i]) seeds[i] = trial.candidate();
                if (certified && achieved > 0.0) positiveSeed[i] = true;
                values[i] = new Direction(certified ? achieved : 0.0, certified,
                        certified ? (achieved > 0.0 ? "verified" : "no_direction_output")
                                : "primary_check_failed");
                if (optimize) {
                    optimizations++; lastOptimize[i] = time;
                    if (burst[i] > 0) burst[i]--;
                    // Progress must beat lastAchieved by max(0.001, requested * 0.0001): with
                    // request 20 that is 0.002.
                    quiet[i] = certified
                            && achieved > lastAchieved[i] + Math.max(0.001, requested * 0.0001)
                            ? 0 : quiet[i] + 1;
                    // Demand met: end the burst.
                    if (certified && achieved >= requested * 0.98) burst[i] = 0;
                    // Target counts as reached within max(0.005, 3%): target 0.25 and achieved
                    // 0.245 pass (threshold 0.2425); increment 0.05 becomes 0.075 and the target
                    // max(0.325, 0.295) = 0.325, capped by the request.
                    if (certified && achieved >= numericTarget[i]
                            - Math.max(0.005, numericTarget[i] * 0.03)) {
                        // Target reached: a new target must not inherit the
                        // stall counter from the previous, lower one.
                        stalled[i] = 0;
                        increment[i] = Math.min(requested,
                                Math.max(0.05, increment[i] * 1.5));
                        numericTarget[i] = Math.min(requested,
                                Math.max(numericTarget[i] + increment[i], achieved + 0.05));
                    } else if (certified && achieved > lastAchieved[i] + 1.0e-5) {
                        stalled[i] = 0;
                    } else if (++stalled[i] >= 3) {
                        // Three calls without improvement: halve the step and
                        // retarget just above the best known value.
                        increment[i] = Math.max(0.025, increment[i] * 0.5);
                        // With increment 0.075 and best 0.3, the step becomes 0.0375 and the
                        // target 0.3375.
                        numericTarget[i] = Math.min(requested,
                                Math.max(0.05, (certified ? achieved : lastAchieved[i]) + increment[i]));
                        stalled[i] = 0;
                    }
                    // Uncertified calls keep the previous baseline, and a lower certified value
                    // lowers it.
                    if (certified) {
                        lastAchieved[i] = achieved;
                    }
                    if (unproductive[i] >= 8 && burst[i] == 0 && seeds[i] != null) {
                        // Spent burst with repeated unproductive calls: drop the
                        // retained seed and retry the full request from scratch.
                        seeds[i] = null;
                        positiveSeed[i] = false;
                        restartPending[i] = true;
                        restarts[i]++;
                        lastAchieved[i] = 0.0;
                        stalled[i] = 0;
                        unproductive[i] = 0;
                        // Raising quiet to at least 8 keeps the restarted direction on the slower
                        // cadence, and the target jumps to the full request.
                        quiet[i] = Math.max(8, quiet[i]);
                        lastRestart[i] = time;
                        increment[i] = 0.05;
                        numericTarget[i] = requested;
                    } else if (burst[i] == 0 && seeds[i] != null
                            && time - lastRestart[i] >= 4.0 && quiet[i] >= 8
                            && (lastAchieved[i] < requested * 0.98)) {
                        /*
                         * Quiet for a while below demand: schedule a cold
                         * restart at a rotating exploratory target.
                         */
                        restartPending[i] = true;
                        // restarts is read before incrementing: remainders 0, 1 and 2 give the
                        // full request, min(0.5, request) and 0.05 in turn; the retained seed
                        // stays and is handed along to the cold solve.
                        double exploratory = switch (restarts[i]++ % 3) {
                            case 1 -> Math.min(0.5, requested);
                            case 2 -> 0.05;
                            default -> requested;
                        };
                        numericTarget[i] = Math.min(requested, exploratory);
                        stalled[i] = 0;
                        unproductive[i] = 0;
                        lastRestart[i] = time;
                        increment[i] = 0.05;
                    }
                }
                // Losing a positive certificate on any call, optimizing or not, refills the burst
                // so following calls optimize without waiting for cadence.
                if ((!certified || achieved <= 1.0e-9) && previouslyCertified[i]) burst[i] = BURST_ROUNDS;
                previouslyCertified[i] = certified && achieved > 1.0e-9;
            } catch (RuntimeException failed) {
                // A failed call counts like an unproductive optimizing round, except that
                // lastAchieved, stalled and the target stay unchanged.
                attempts[i] = new Attempt(time, attemptedTarget, seedSource, optimize,
                        0.0, false, Double.NaN, Double.NaN,
                        "solver_failed:" + failed.getClass().getSimpleName());
                if (optimize) {
                    unproductive[i]++;
                    quiet[i]++;
                    optimizations++;
                    lastOptimize[i] = time;
                    if (burst[i] > 0) burst[i]--;
                }
                // Without a positive seed, any failure discards the seed and schedules a cold
                // solve; a positive seed is dropped only under the same exhaustion test as a
                // certified result.
                if (!positiveSeed[i] || (optimize && unproductive[i] >= 8 && burst[i] == 0)) {
                    seeds[i] = null;
                    positiveSeed[i] = false;
                    restartPending[i] = true;
                    restarts[i]++;
                }
                values[i] = new Direction(0.0, false, "solver_failed");
                previouslyCertified[i] = false;
            }
        }
        return lastResult = new Result(values[0], values[1], queries, optimizations);
    }

    /**
     * Returns the time to move every entry from current to candidate: delay plus the slowest
     * travel over its rate. E.g. current {0, 0.2}, candidate {0.3, 0.2}, rates {1.5, 2}, delay
     * 0.05 give 0.05 + 0.3 / 1.5 = 0.25. Mismatched lengths, or a moving entry that is not owned
     * or has a non-positive or non-finite rate, give infinity.
     */
    public static double response(double[] current, double[] candidate, double[] rates,
                                         boolean[] owned, double delay) {
        if (current.length != candidate.length || current.length != rates.length
                || current.length != owned.length) {
            return Double.POSITIVE_INFINITY;
        }
        // Negative delay is clamped only for this baseline, so with no moving entry the result is
        // max(0, delay); each moving entry adds the raw delay.
        double response = Math.max(0.0, delay);
        for (int i = 0; i < current.length; i++) {
            double travel = Math.abs(candidate[i] - current[i]);
            if (travel <= 1.0e-8) continue;
            if (!owned[i] || !Double.isFinite(rates[i]) || rates[i] <= 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            response = Math.max(response, delay + travel / rates[i]);
        }
        return response;
    }
}
