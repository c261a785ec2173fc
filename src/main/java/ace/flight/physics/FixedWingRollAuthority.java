/*
 * Estimates a symmetric roll acceleration that a fixed-wing craft can hold while staying in level
 * trim at one speed, and later confirms that estimate. solve validates the inputs and takes the
 * inertia about the forward axis. It sums a torque ceiling from engines, wings and flaps, then
 * bisects in each roll direction for the largest acceleration FixedWingLevelTrim still finds
 * controls for, keeping 35% of the weaker side. The result carries the two control sets for plus
 * and minus torque, which verify replays through a freshly built trim's supports. Rejected input
 * or any runtime exception yields Solution.none or false.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.List;
import java.util.Set;

import org.joml.Matrix3d;
import org.joml.Vector3d;

public final class FixedWingRollAuthority {
    private FixedWingRollAuthority() {
    }

    /**
     * Controls and torque are copied on construction and on every read, so a stored check cannot
     * be altered through arrays or vectors passed in or out.
     */
    public record Check(double speed, double[] controls, Vector3d torque) {
        public Check {
            controls = controls.clone();
            torque = new Vector3d(torque);
        }

        @Override
        public double[] controls() {
            return controls.clone();
        }

        @Override
        public Vector3d torque() {
            return new Vector3d(torque);
        }
    }

    public record Solution(double acceleration, List<Check> checks) {
        public Solution {
            checks = List.copyOf(checks);
        }

        /**
         * Zero acceleration with no checks; verify rejects it because the acceleration is not
         * positive.
         */
        public static Solution none() {
            return new Solution(0.0, List.of());
        }
    }

    public static Solution solve(
        List<FixedWingPerformance.Wing> wings,
        List<FixedWingPerformance.AngleRange> ranges,
        FixedWingPerformance.FlapModel flaps,
        FixedWingPerformance.PassiveModel passive,
        Vector3d forward,
        Matrix3d inertia,
        double speed,
        double weight,
        double mass,
        NavigationThrustSnapshot thrust,
        Set<Integer> aerodynamicSlots,
        double drag,
        List<FixedWingCruise.EngineBaseline> baselines
    ) {
        // Any runtime exception from the models or the trim solver becomes no roll authority
        // instead of propagating.
        try {
            return sample(
                wings, ranges, flaps, passive, forward, inertia, speed, weight, mass, thrust,
                aerodynamicSlots, drag, baselines
            );
        } catch (RuntimeException invalid) {
            return Solution.none();
        }
    }

    private static Solution sample(
        List<FixedWingPerformance.Wing> wings,
        List<FixedWingPerformance.AngleRange> ranges,
        FixedWingPerformance.FlapModel flaps,
        FixedWingPerformance.PassiveModel passive,
        Vector3d forward,
        Matrix3d inertia,
        double speed,
        double weight,
        double mass,
        NavigationThrustSnapshot thrust,
        Set<Integer> aerodynamicSlots,
        double drag,
        List<FixedWingCruise.EngineBaseline> baselines
    ) {
        // Requires thrust that is not direct force, finite positive mass, weight and speed,
        // non-negative drag, a unit horizontal forward vector, and a thrust mass within 1e-4
        // relative (at least 1e-6 absolute) of mass.
        if (!thrust.available()
            || thrust.directForce()
            || !Double.isFinite(weight + mass + speed + drag)
            || mass <= 0.0
            || weight <= 0.0
            || speed <= 0.0
            || drag < 0.0
            || !forward.isFinite()
            || Math.abs(forward.lengthSquared() - 1.0) > 1.0e-6
            || Math.abs(forward.y) > 1.0e-6
            || Math.abs(thrust.mass() - mass) > Math.max(1.0e-6, mass * 1.0e-4)) {
            return Solution.none();
        }
        // JOML multiplies the matrix by the vector, so torqueAxis is inertia times forward, the
        // torque for unit roll acceleration about forward, and moment is the inertia about that
        // axis.
        Vector3d torqueAxis = new Vector3d(forward).mul(inertia);
        double moment = forward.dot(torqueAxis);
        if (!torqueAxis.isFinite() || moment <= 1.0e-9 || speed <= 0.0) {
            return Solution.none();
        }
        // Upper bound on roll torque available from engines not tied to aerodynamic surfaces.
        double engineBound = 0.0;
        for (NavigationThrustSnapshot.Thruster engine : thrust.thrusters()) {
            if (aerodynamicSlots.contains(engine.linkedIndex())) {
                continue;
            }
            Vector3d axis = new Vector3d(forward).cross(
                new Vector3d(engine.armX(), engine.armY(), engine.armZ())
            );
            // An arm parallel to forward gives no lever about the roll axis.
            if (axis.length() < 1.0e-12) {
                continue;
            }
            axis.normalize();
            double support = Math.max(
                engine.support(axis), engine.support(new Vector3d(axis).negate())
            );
            // query is moment times π/2 over mass times lever length; the added term scales
            // support and queryBound's result by that same mass times lever length.
            double query = moment * Math.toRadians(90.0) / Math.max(
                1.0e-9,
                mass * new Vector3d(forward)
                    .cross(new Vector3d(engine.armX(), engine.armY(), engine.armZ()))
                    .length()
            );
            engineBound += support * FCCThrustCapacity.queryBound(engine.maximum(), query)
                * mass * new Vector3d(forward)
                    .cross(new Vector3d(engine.armX(), engine.armY(), engine.armZ()))
                    .length();
        }
        // Engines giving under 1% of weight count as no roll authority.
        if (engineBound < weight * 1.0e-2) {
            return Solution.none();
        }
        double bound = engineBound;
        // Wings add arm length times control-force magnitude at the flight velocity, and each flap
        // range adds the positive torque its roll sampler finds.
        for (FixedWingPerformance.Wing wing : wings) {
            bound += wing.arm().length() * IntegratedSailAerodynamics.sample(
                new Vector3d(forward).mul(speed),
                forward,
                wing.normal(),
                wing.density(),
                wing.tier(),
                wing.mode()
            ).controlForce().length();
        }
        for (int i = 0; i < ranges.size(); i++) {
            int index = i;
            bound += FixedWingFlapRollSampler.sample(
                ranges.get(i), angle -> flaps.predict(index, angle, speed).torque().length()
            ).positive().torque();
        }
        if (!Double.isFinite(bound)) {
            return Solution.none();
        }
        FixedWingLevelTrim trim = new FixedWingLevelTrim(
            wings, ranges, flaps, passive, forward, weight, mass, thrust, aerodynamicSlots,
            drag, baselines
        );
        // Level trim must be solvable with zero extra torque before any roll demand is tried.
        if (trim.controls(speed, new Vector3d()) == null) {
            return Solution.none();
        }
        // bound / moment caps both bisections; bound 400 with moment 50 starts each search at 8.
        double positiveLimit = limit(trim, speed, torqueAxis, bound / moment);
        double negativeLimit = limit(
            trim, speed, new Vector3d(torqueAxis).negate(), bound / moment
        );
        // Keeps 35% of the weaker direction: limits 4.0 and 3.0 give 1.05.
        double acceleration = 0.35 * Math.min(positiveLimit, negativeLimit);
        // Acceleration times the roll moment must also reach 1% of weight.
        if (acceleration * moment < weight * 1.0e-2) {
            return Solution.none();
        }
        Vector3d plus = new Vector3d(torqueAxis).mul(acceleration);
        Vector3d minus = new Vector3d(plus).negate();
        // Both control sets are solved again at the chosen acceleration and stored as checks for
        // verify.
        double[] a = trim.controls(speed, plus);
        double[] b = trim.controls(speed, minus);
        return a == null || b == null
            ? Solution.none()
            : new Solution(acceleration, List.of(
                new Check(speed, a, plus), new Check(speed, b, minus)
            ));
    }

    // Bisects for the largest roll acceleration along the axis that the trim can still hold.
    private static double limit(
        FixedWingLevelTrim trim, double speed, Vector3d axis, double upper
    ) {
        // Twelve halvings narrow the range to upper/4096; low only moves to magnitudes the trim
        // solved, so the result is 0 or a tested value, assuming feasibility holds below some
        // magnitude.
        double low = 0.0;
        double high = upper;
        for (int i = 0; i < 12; i++) {
            double mid = (low + high) * 0.5;
            if (trim.controls(speed, new Vector3d(axis).mul(mid)) != null) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    public static boolean verify(
        Solution solution,
        List<FixedWingPerformance.Wing> wings,
        List<FixedWingPerformance.AngleRange> ranges,
        FixedWingPerformance.FlapModel flaps,
        FixedWingPerformance.PassiveModel passive,
        Vector3d forward,
        double weight,
        double mass,
        NavigationThrustSnapshot thrust,
        Set<Integer> aerodynamicSlots,
        double drag,
        List<FixedWingCruise.EngineBaseline> baselines
    ) {
        // Passes only with positive acceleration, exactly two checks, and thrust that still
        // qualifies and matches mass.
        if (solution.acceleration <= 0.0
            || solution.checks.size() != 2
            || !thrust.available()
            || thrust.directForce()
            || Math.abs(thrust.mass() - mass) > Math.max(1.0e-6, mass * 1.0e-4)) {
            return false;
        }
        try {
            // The trim is rebuilt from the given models, so checks are tested against these
            // inputs, not those used in solve.
            FixedWingLevelTrim trim = new FixedWingLevelTrim(
                wings, ranges, flaps, passive, forward, weight, mass, thrust, aerodynamicSlots,
                drag, baselines
            );
            for (Check point : solution.checks) {
                // Each stored control set must still support its torque at its stored speed.
                if (!trim.supports(point.speed, point.controls, point.torque)) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException invalid) {
            // Exceptions during rebuild or checking count as failure.
            return false;
        }
    }
}
