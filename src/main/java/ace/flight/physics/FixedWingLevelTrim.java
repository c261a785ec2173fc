/*
 * Finds control settings that hold level flight at a given forward speed by pairing wing
 * coefficients and flap settings with engine thrust. The constructor lays out allocator rows,
 * engines first and then one row per wing, numbers linked engine indices as dense logical slots,
 * and sums the engine baseline wrench. controls first tries a cached aerodynamic level solution.
 * When supports rejects it, controls runs a joint flap and actuator search followed by a short
 * pattern search. Forces and torques are compared per unit mass, and every non-null result of
 * controls has passed supports.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.joml.Vector3d;

public final class FixedWingLevelTrim {
    private final List<FixedWingPerformance.Wing> wings;
    private final List<FixedWingPerformance.AngleRange> ranges;
    private final FixedWingPerformance.FlapModel flaps;
    private final FixedWingPerformance.PassiveModel passive;
    /**
     * Slots run parallel to the rows. Engine slots carry their logical index, reverse flag and
     * force plane normal; wing slots get indices after the last engine logical slot.
     */
    private final List<Slot> slots = new ArrayList<>();
    private final double[][] arms;
    /**
     * Wing rows start as zeros and are overwritten on each search in controls, so this array is
     * shared state between calls.
     */
    private final double[][] directions;
    /**
     * Wing rows stay zero here, so any allocation using this array moves engines only; controls
     * builds a per-speed copy with wing capacities.
     */
    private final double[] maxima;
    private final double[] cones;
    private final boolean[] engineSlots;
    private final int engineCount;
    private final double mass, weight, drag;
    private final Vector3d forward;
    private final Vector3d baselineForce = new Vector3d(), baselineTorque = new Vector3d();
    /**
     * Starts as NaN, so the first call with a real speed computes the cache. Speeds are compared
     * by bits, so 0.0 and -0.0 are separate keys.
     */
    private double aerodynamicSpeed = Double.NaN;
    private double[] aerodynamicControls;

    public FixedWingLevelTrim(
        List<FixedWingPerformance.Wing> wings, List<FixedWingPerformance.AngleRange> ranges,
        FixedWingPerformance.FlapModel flaps, FixedWingPerformance.PassiveModel passive,
        Vector3d forward, double weight, double mass, NavigationThrustSnapshot thrust,
        Set<Integer> aerodynamicLogicalSlots, double linearDrag,
        List<FixedWingCruise.EngineBaseline> baselines
    ) {
        this.wings = List.copyOf(wings);
        this.ranges = List.copyOf(ranges);
        this.flaps = flaps;
        this.passive = passive;
        this.forward = new Vector3d(forward);
        this.weight = weight;
        this.mass = mass;
        this.drag = linearDrag;
        // Thrusters linked to an aerodynamic slot are left out, so only engines become rows.
        List<NavigationThrustSnapshot.Thruster> engineThrusters = thrust.thrusters().stream()
            .filter(thruster -> !aerodynamicLogicalSlots.contains(thruster.linkedIndex()))
            .toList();
        engineCount = engineThrusters.size();
        int rows = engineCount + wings.size();
        arms = new double[rows][3];
        directions = new double[rows][3];
        maxima = new double[rows];
        cones = new double[rows];
        engineSlots = new boolean[rows];
        HashMap<Integer, Integer> logicalSlots = new HashMap<>();
        for (int i = 0; i < engineCount; i++) {
            NavigationThrustSnapshot.Thruster thruster = engineThrusters.get(i);
            // Linked indices are numbered by first appearance, so thrusters sharing a link share a
            // logical slot; links 7, 3, 7 become 0, 1, 0.
            int logicalSlot = logicalSlots.computeIfAbsent(thruster.linkedIndex(), ignored -> logicalSlots.size());
            slots.add(new Slot(logicalSlot, thruster.reverse(), thruster.forcePlaneNormal()));
            engineSlots[i] = true;
            arms[i] = new double[]{thruster.armX(), thruster.armY(), thruster.armZ()};
            directions[i] = new double[]{thruster.directionX(), thruster.directionY(), thruster.directionZ()};
            maxima[i] = thruster.maximum();
            cones[i] = thruster.halfAngle();
        }
        for (int i = 0; i < wings.size(); i++) {
            // Only the wing arm is fixed here; the wing direction and capacity depend on speed and
            // are set in controls.
            slots.add(new Slot(logicalSlots.size() + i, false));
            arms[engineCount + i] = array(wings.get(i).arm());
        }
        // Baselines for aerodynamic slots are skipped like their thrusters, and a non-finite
        // engine baseline fails construction.
        for (FixedWingCruise.EngineBaseline baseline : baselines) {
            if (!aerodynamicLogicalSlots.contains(baseline.linkedIndex())) {
                if (!baseline.force().isFinite() || !baseline.torque().isFinite()) {
                    throw new IllegalArgumentException("Invalid engine baseline");
                }
                baselineForce.add(baseline.force());
                baselineTorque.add(baseline.torque());
            }
        }
    }

    /**
     * Returns per-wing coefficients followed by range angles and sail controls, or null when no
     * setting found passes supports.
     */
    public double[] controls(double forwardSpeed, Vector3d desiredTorque) {
        // With neither wings nor ranges there is nothing to set, so the result is the empty array
        // when engines alone can hold level flight.
        if (wings.isEmpty() && ranges.isEmpty()) {
            return supports(forwardSpeed, new double[0], desiredTorque) ? new double[0] : null;
        }
        if (Double.doubleToLongBits(forwardSpeed) != Double.doubleToLongBits(aerodynamicSpeed)) {
            aerodynamicControls = FixedWingPerformance.levelControls(
                wings, ranges, flaps, forward, weight, forwardSpeed, passive
            );
            aerodynamicSpeed = forwardSpeed;
        }
        double[] controls = aerodynamicControls;
        // A cached level solution is returned whenever the engines can close what it leaves, which
        // skips the search below.
        if (controls != null && supports(forwardSpeed, controls, desiredTorque)) return controls;

        // Engine rows get null samples. Wing samples are divided by mass to match the
        // per-unit-mass targets.
        ArrayList<IntegratedSailAerodynamics.Sample> samples = new ArrayList<>();
        for (int i = 0; i < engineCount; i++) samples.add(null);
        double[] actuatorMaxima = maxima.clone();
        for (int i = 0; i < wings.size(); i++) {
            FixedWingPerformance.Wing wing = wings.get(i);
            IntegratedSailAerodynamics.Sample base = IntegratedSailAerodynamics.sample(
                new Vector3d(forward).mul(forwardSpeed), forward, wing.normal(),
                wing.density(), wing.tier(), wing.mode()
            );
            IntegratedSailAerodynamics.Sample sample = new IntegratedSailAerodynamics.Sample(
                new Vector3d(base.maxLift()).div(mass), new Vector3d(base.baseDrag()).div(mass),
                new Vector3d(base.dragDirection()), base.q() / mass, base.mode(),
                new Vector3d(base.controlDrag()).div(mass)
            );
            samples.add(sample);
            Vector3d controlForce = sample.controlForce();
            double controlMaximum = controlForce.length();
            // A wing row points along its unit control force. When that force is under 1e-12, the
            // row gets +Y with zero capacity.
            directions[engineCount + i] = controlMaximum > 1.0e-12
                ? array(controlForce.div(controlMaximum)) : new double[]{0.0, 1.0, 0.0};
            actuatorMaxima[engineCount + i] = controlMaximum;
        }

        SymmetricSailFlapAllocation.Wrench passiveEffect = passive.predict(forwardSpeed);
        // The predicted passive wrench at this speed is subtracted, so the solver only covers what
        // passive effects leave.
        Vector3d targetForce = requiredForce(forwardSpeed).fma(-1.0 / mass, passiveEffect.force());
        Vector3d targetTorque = requiredTorque(desiredTorque).fma(-1.0 / mass, passiveEffect.torque());
        int flapControls = ranges.size() + flaps.sailControls().size();
        double[] lower = new double[flapControls], upper = new double[flapControls], angles = new double[flapControls];
        for (int i = 0; i < flapControls; i++) {
            // Range angles are clipped to plus or minus 30 degrees and sail controls to 0..1, and
            // a range that misses that window returns null. Starting angles come from the cached
            // solution when one exists, otherwise zero clamped into bounds.
            lower[i] = i < ranges.size() ? Math.max(-30.0, ranges.get(i).min()) : 0.0;
            upper[i] = i < ranges.size() ? Math.min(30.0, ranges.get(i).max()) : 1.0;
            if (lower[i] > upper[i]) return null;
            angles[i] = controls == null ? Math.max(lower[i], Math.min(upper[i], 0.0)) : controls[wings.size() + i];
        }
        // The candidate vector holds range angles in its first ranges.size() entries and sail
        // controls after them; the predicted wrench is divided by mass.
        Function<double[], SymmetricSailFlapAllocation.Wrench> predictor = candidate -> {
            SymmetricSailFlapAllocation.Wrench raw = FixedWingPerformance.flapWrench(
                flaps, Arrays.copyOf(candidate, ranges.size()),
                Arrays.copyOfRange(candidate, ranges.size(), candidate.length), forwardSpeed
            );
            return new SymmetricSailFlapAllocation.Wrench(raw.force().div(mass), raw.torque().div(mass));
        };
        JointAerodynamicAllocation.ActuatorSolver actuators = (remainingForce, remainingTorque) -> {
            // Seed with wing capacities included; the fallback allocates engines only.
            AllocationResult seed = allocate(actuatorMaxima, remainingForce, remainingTorque);
            return IntegratedSailAllocation.solve(
                samples, arms, remainingForce, remainingTorque, seed,
                (candidateForce, candidateTorque) -> allocate(maxima, candidateForce, candidateTorque)
            );
        };
        // The joint result becomes the first best, which the pattern search below may replace.
        JointAerodynamicAllocation.Result jointResult = JointAerodynamicAllocation.solve(
            array(targetForce), array(targetTorque), angles, lower, upper, 0.0, engineSlots,
            predictor, actuators
        );
        JointAerodynamicAllocation.Evaluation best = new JointAerodynamicAllocation.Evaluation(
            jointResult.flaps(), jointResult.actuators(), jointResult.error(), jointResult.engineEffort()
        );
        int evaluations = 0;
        // This is the square of the tolerance used in supports.
        double tolerance = Math.pow(weight / mass * 0.005, 2.0);
        // The pattern search runs passes 4 to 6, with at most 32 evaluations across all passes.
        // Each control is tried at plus and minus half and full radius, where radius is its range
        // over 4 to the pass; a 60 degree range gives about 0.234, then 0.059, then 0.015 degrees.
        for (int pass = 4; pass < 7 && evaluations < 32 && best.error() > tolerance; pass++) {
            for (int control = 0; control < angles.length && evaluations < 32; control++) {
                // The anchor is reread for each control, so a gain on one control carries into the
                // next.
                double[] anchor = best.flaps().targetAnglesDeg();
                double radius = (upper[control] - lower[control]) / Math.pow(4.0, pass);
                for (int step = -2; step <= 2 && evaluations < 32; step++) {
                    if (step == 0) continue;
                    double[] trial = anchor.clone();
                    trial[control] = Math.max(
                        lower[control], Math.min(upper[control], anchor[control] + step * radius / 2.0)
                    );
                    JointAerodynamicAllocation.Evaluation candidate = JointAerodynamicAllocation.evaluate(
                        array(targetForce), array(targetTorque), trial, engineSlots, predictor, actuators
                    );
                    evaluations++;
                    if (JointAerodynamicAllocation.prefer(candidate, best)) best = candidate;
                }
            }
        }
        double[] fullControls = new double[FixedWingPerformance.controlCount(wings, ranges, flaps)];
        for (int i = 0; i < wings.size(); i++) {
            // Each wing control is the coefficient that reproduces the force the best allocation
            // gave that wing row.
            IntegratedSailAerodynamics.Sample sample = samples.get(engineCount + i);
            fullControls[i] = sample.coefficientForForce(
                new Vector3d(best.actuators().thrusterForces()[engineCount + i])
            );
        }
        // Flap settings follow the wing entries in the same order the predictor used.
        System.arraycopy(best.flaps().targetAnglesDeg(), 0, fullControls, wings.size(), flapControls);
        return supports(forwardSpeed, fullControls, desiredTorque) ? fullControls : null;
    }

    /**
     * Checks whether engines can add the force and torque the given controls leave missing at this
     * speed, within 0.5 percent of weight per unit mass.
     */
    public boolean supports(double forwardSpeed, double[] controls, Vector3d desiredTorque) {
        SymmetricSailFlapAllocation.Wrench aero = FixedWingPerformance.wrenchAt(
            controls, wings, ranges, flaps, forward, forwardSpeed, passive
        );
        // A non-finite wrench throws rather than counting as an unsupported trim.
        if (!aero.force().isFinite() || !aero.torque().isFinite()) {
            throw new IllegalArgumentException("Invalid trim wrench");
        }
        Vector3d remainingForce = requiredForce(forwardSpeed).fma(-1.0 / mass, aero.force());
        Vector3d remainingTorque = requiredTorque(desiredTorque).fma(-1.0 / mass, aero.torque());
        double tolerance = weight / mass * 0.005;
        if (engineCount == 0) {
            return remainingForce.length() <= tolerance && remainingTorque.length() <= tolerance;
        }
        // Each logical engine counts once, at the largest maximum among its thrusters. When none
        // is unbounded, a residual force above the summed capacity plus tolerance fails before the
        // allocator runs.
        HashMap<Integer, Double> logicalCapacity = new HashMap<>();
        for (int i = 0; i < engineCount; i++) logicalCapacity.merge(slots.get(i).linkedIndex(), maxima[i], Math::max);
        if (!logicalCapacity.values().stream().anyMatch(FCCThrustCapacity::isUnbounded)) {
            double policyCapacity = logicalCapacity.values().stream().mapToDouble(Double::doubleValue).sum();
            if (remainingForce.length() > policyCapacity + tolerance) return false;
        }
        // Because maxima has zero wing rows, only engines can close the remaining wrench.
        AllocationResult allocation = allocate(maxima, array(remainingForce), array(remainingTorque));
        return new Vector3d(allocation.actualForce()).sub(remainingForce).length() <= tolerance
            && new Vector3d(allocation.actualTorque()).sub(remainingTorque).length() <= tolerance;
    }

    /**
     * Per unit mass: linear drag along forward times speed, plus weight over mass along +Y, minus
     * the engine baseline force already present.
     */
    private Vector3d requiredForce(double speed) {
        return new Vector3d(forward).mul(drag * speed).add(0.0, weight / mass, 0.0)
            .fma(-1.0 / mass, baselineForce);
    }

    /**
     * Desired torque minus the engine baseline torque, divided by mass.
     */
    private Vector3d requiredTorque(Vector3d desired) {
        return new Vector3d(desired).sub(baselineTorque).div(mass);
    }

    /**
     * A new allocator is made for each call, and every use here passes the same trailing
     * arguments.
     */
    private AllocationResult allocate(double[] maximum, double[] force, double[] torque) {
        return new ReversibleThrusterAllocator().solve(
            arms, directions, maximum, cones, force, torque, 0.0, 0.0, slots, false, 0
        );
    }

    private static double[] array(Vector3d vector) {
        return new double[]{vector.x, vector.y, vector.z};
    }

    /**
     * Wing slots use the two-argument form, so they are never reversed and have no force plane
     * normal.
     */
    private record Slot(int linkedIndex, boolean reverse, double[] forcePlaneNormal)
        implements ReversibleThrusterAllocator.Slot {
        Slot(int linkedIndex, boolean reverse) { this(linkedIndex, reverse, null); }
    }
}
