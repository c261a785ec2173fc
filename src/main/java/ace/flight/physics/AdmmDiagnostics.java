/*
 * Collects convergence statistics for ADMM thruster-allocation solves, grouped by a named phase
 * and scoped to the current thread. begin() makes a new instance active and remembers the one it
 * replaced, and close() restores that one, so instances must be closed in reverse order of begin,
 * as try-with-resources does. phase() switches the bucket for later solves. record() adds each
 * SolveResult's convergence data to the active bucket and returns the result unchanged. With no
 * active instance, phase() and record() do nothing and summary() reports "disabled".
 */
package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AdmmDiagnostics implements AutoCloseable {
    private static final ThreadLocal<AdmmDiagnostics> ACTIVE = new ThreadLocal<>();

    private final AdmmDiagnostics previous;
    /**
     * Insertion order keeps phases in first-recorded order in the summary text.
     */
    private final Map<String, Stats> phases = new LinkedHashMap<>();

    /**
     * Solves recorded before any phase() call land under this default name.
     */
    private String phase = "candidate_planning";

    private AdmmDiagnostics() {
        // Keeps the enclosing instance so close() can hand the thread-local back to it when
        // diagnostics are nested.
        this.previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static AdmmDiagnostics begin() {
        return new AdmmDiagnostics();
    }

    public static void phase(String name) {
        AdmmDiagnostics current = ACTIVE.get();
        if (current != null) {
            current.phase = name;
        }
    }

    static ThrusterAllocation.SolveResult record(ThrusterAllocation.SolveResult result) {
        AdmmDiagnostics current = ACTIVE.get();
        if (current != null) {
            current.phases.computeIfAbsent(current.phase, ignored -> new Stats())
                    .add(result.convergence());
        }
        return result;
    }

    public static String summary() {
        AdmmDiagnostics current = ACTIVE.get();
        if (current == null) {
            return "disabled";
        }
        if (current.phases.isEmpty()) {
            // An active instance that has recorded no solves yet.
            return "not_run";
        }
        return current.phases.toString();
    }

    @Override
    public void close() {
        if (previous == null) {
            ACTIVE.remove();
        } else {
            ACTIVE.set(previous);
        }
    }

    private static final class Stats {
        int solves;
        int converged;
        int maxIterations;
        long totalIterations;
        double maxPrimalResidual;
        double maxDualResidual;
        double maxPrimalRatio;
        double maxDualRatio;
        ThrusterAllocation.Convergence lastInner;

        void add(ThrusterAllocation.Convergence c) {
            solves++;
            if (c.converged()) {
                converged++;
            }
            totalIterations += c.iterations();
            maxIterations = Math.max(maxIterations, c.iterations());
            maxPrimalResidual = Math.max(maxPrimalResidual, c.primalResidual());
            maxDualResidual = Math.max(maxDualResidual, c.dualResidual());
            // A ratio of 1 or more means the residual reached its tolerance. For example, residual
            // 2e-3 against tolerance 1e-3 gives 2.0.
            maxPrimalRatio = Math.max(maxPrimalRatio, ratio(c.primalResidual(), c.primalTolerance()));
            maxDualRatio = Math.max(maxDualRatio, ratio(c.dualResidual(), c.dualTolerance()));
            lastInner = c;
        }

        private static double ratio(double residual, double tolerance) {
            // Treats 0/0 as 0. A positive residual with zero tolerance yields Infinity.
            return residual == 0.0 && tolerance == 0.0 ? 0.0 : residual / tolerance;
        }

        @Override
        public String toString() {
            return "{" +
                    "solves=" + solves +
                    ", converged=" + converged +
                    ", notConverged=" + (solves - converged) +
                    ", allConverged=" + (solves == converged) +
                    ", totalIterations=" + totalIterations +
                    ", maxIterations=" + maxIterations +
                    ", maxPrimalResidual=" + maxPrimalResidual +
                    ", maxDualResidual=" + maxDualResidual +
                    ", maxPrimalRatio=" + maxPrimalRatio +
                    ", maxDualRatio=" + maxDualRatio +
                    ", lastInner=" + lastInner +
                    '}';
        }
    }
}
