/*
 * Splits flap effectors into one group per owning body, each backed by a PostEngineFlapModel built
 * from that body's motion and mass data, with the shared solver center as the wrench reference.
 * Wrench queries sum over the groups. Angle arrays are indexed by global effector: Group.angles
 * gathers each body's slice and currentAngles scatters the slices back. A wrapping pressure
 * sampler replaces the coefficient of each registered SAIL-mode surface with an entry of
 * sailCoefficients, so changing that array alters predictions without rebuilding the groups.
 * allocateSails tries candidate coefficient arrays and restores the original afterwards.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Aggregates independent per-body flap groups for joint aerodynamic
 * allocation. Every predictor receives only its owning body's state and
 * keeps the solver center as its wrench reference.
 */
public final class NativeBodyFlapModel {
    /**
     * The compact constructor copies every vector and the matrix, and the accessors below return
     * fresh copies, so neither side can mutate the other's state.
     */
    public record Body(String id, Vector3d velocity, Vector3d omega, Vector3d rotationPoint, Vector3d center, Matrix3d inertia, double mass) {
        public Body {
            velocity = new Vector3d(velocity);
            omega = new Vector3d(omega);
            rotationPoint = new Vector3d(rotationPoint);
            center = new Vector3d(center);
            inertia = new Matrix3d(inertia);
            if (!velocity.isFinite() || !omega.isFinite()
                    || !rotationPoint.isFinite() || !center.isFinite()) {
                throw new IllegalArgumentException("Invalid native airflow sample");
            }
        }
        public Vector3d velocity() { return new Vector3d(velocity); }
        public Vector3d omega() { return new Vector3d(omega); }
        public Vector3d rotationPoint() { return new Vector3d(rotationPoint); }
        public Vector3d center() { return new Vector3d(center); }
        public Matrix3d inertia() { return new Matrix3d(inertia); }
    }

    /**
     * Built from the unwrapped sourceEnvironment, since the anonymous wrapper is never a
     * SailAerodynamicEnvironment. The result is the negated relative velocity at the solver center
     * for a zero-velocity point, or null without a wind environment.
     */
    public Vector3d responseWind() {
        return sourceEnvironment instanceof SailAerodynamicEnvironment wind
                ? wind.relativeVelocity(solverCenter, new Vector3d()).negate()
                : null;
    }
    public Object responseEnvironmentKey() {
        return sourceEnvironment instanceof SailAerodynamicEnvironment wind
                ? wind.settings()
                : null;
    }

    /**
     * indices[i] is the global effector index of the group's i-th flap. Example: indices [1,3]
     * with all = [10,20,30,40] gives [20,40].
     */
    private record Group(int[] indices, PostEngineFlapModel model) {
        double[] angles(double[] all) {
            double[] result = new double[indices.length];
            for (int i = 0; i < indices.length; ++i) result[i] = all[indices[i]];
            return result;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final List<Body> bodies;
    private final List<SymmetricSailFlapAllocation.Effector> models;
    /**
     * flapBodies[i] is the index in bodies of the body that owns effector i.
     */
    private final int[] flapBodies;
    private final Vector3d solverCenter;
    /**
     * The coefficient-substituting wrapper that every group and predictUnstaged use;
     * sourceEnvironment keeps the caller's sampler.
     */
    private final SymmetricSailFlapAllocation.PressureSampler environment;
    private final SymmetricSailFlapAllocation.PressureSampler sourceEnvironment;
    public record SailControl(int effector, long localPos) {}
    @FunctionalInterface
    public interface SailActuatorSolver {
        AllocationResult solve(double[] targetForce, double[] targetTorque,
                TorquePriorityAllocation.WrenchCorrection correction);
    }
    private final List<SailControl> sailControls = new ArrayList<>();
    /**
     * Keyed by reference, so each integrated surface instance owns its own coefficient slot even
     * if another instance has equal values.
     */
    private final IdentityHashMap<IntegratedFlapAerodynamics, Integer> sailIndices =
            new IdentityHashMap<>();
    private double[] sailCoefficients;

    /**
     * Same as the full constructor with no passive sails and no coefficient mask.
     */
    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               List<Body> bodies, int[] flapBodies, int[] slotBodies,
                               Vector3d solverCenter, double dt, double[][] arms,
                               boolean[] immediate, boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment) {
        this(models, bodies, flapBodies, slotBodies, solverCenter, dt, arms,
                immediate, beforeSynaxis, environment, Map.of());
    }

    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               List<Body> bodies, int[] flapBodies, int[] slotBodies,
                               Vector3d solverCenter, double dt, double[][] arms,
                               boolean[] immediate, boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment,
                               Map<Integer, PassiveSailPredictor> passiveSails) {
        // A null mask means every SAIL-mode surface gets a coefficient.
        this(models, bodies, flapBodies, slotBodies, solverCenter, dt, arms,
                immediate, beforeSynaxis, environment, passiveSails, null);
    }

    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               List<Body> bodies, int[] flapBodies, int[] slotBodies,
                               Vector3d solverCenter, double dt, double[][] arms,
                               boolean[] immediate, boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment,
                               Map<Integer, PassiveSailPredictor> passiveSails,
                               boolean[] coefficientControl) {
        if (coefficientControl != null
                && coefficientControl.length != models.size())
            throw new IllegalArgumentException("Mismatched flap coefficient authority");
        // Slot arrays must all match arms.length, and a slot owner of -1 is allowed: such a slot
        // is claimed by no body, so its flags stay false in every group.
        if (models.size() != flapBodies.length || arms.length != slotBodies.length
                || immediate.length != arms.length || beforeSynaxis.length != arms.length) {
            throw new IllegalArgumentException("Mismatched native body ownership");
        }
        for (int owner : flapBodies) {
            if (owner < 0 || owner >= bodies.size())
                throw new IllegalArgumentException("Unknown flap body");
        }
        for (int owner : slotBodies) {
            if (owner < -1 || owner >= bodies.size())
                throw new IllegalArgumentException("Unknown slot body");
        }
        for (int owner : passiveSails.keySet()) {
            if (owner < 0 || owner >= bodies.size())
                throw new IllegalArgumentException("Unknown passive sail body");
        }
        this.models = List.copyOf(models);
        this.bodies = List.copyOf(bodies);
        this.flapBodies = flapBodies.clone();
        this.solverCenter = new Vector3d(solverCenter);
        this.sourceEnvironment = environment;
        // Registers sails in effector-then-surface order, and that order fixes each coefficient's
        // index. Example: effector 0 with two SAIL surfaces, plus effector 1 with one but masked
        // off, gives two controls at indices 0 and 1.
        for (int effector = 0; effector < models.size(); ++effector) {
            for (SymmetricSailFlapAllocation.Surface surface : models.get(effector).surfaces()) {
                IntegratedFlapAerodynamics integrated = surface.integrated();
                if (integrated != null
                        && integrated.mode() == IntegratedSailMode.SAIL
                        && (coefficientControl == null
                        || coefficientControl[effector])) {
                    sailIndices.put(integrated, sailControls.size());
                    sailControls.add(new SailControl(effector, integrated.localPos()));
                }
            }
        }
        this.sailCoefficients = new double[sailControls.size()];
        // Every sail starts at full coefficient 1.0.
        Arrays.fill(this.sailCoefficients, 1.0);
        // Only integratedCoefficient differs from the source sampler. It reads the
        // sailCoefficients field at call time, so reassigning that array takes effect immediately.
        this.environment = new SymmetricSailFlapAllocation.PressureSampler() {
            @Override public double getPressure(double x, double y, double z) {
                return environment.getPressure(x, y, z);
            }
            @Override public double integratedDensity(double x, double y, double z) {
                return environment.integratedDensity(x, y, z);
            }
            @Override public double integratedCoefficient(
                    IntegratedFlapAerodynamics integrated) {
                Integer index = sailIndices.get(integrated);
                return index == null ? environment.integratedCoefficient(integrated)
                        : sailCoefficients[index];
            }
            @Override public Vector3d relativeVelocity(Vector3d center, Vector3d velocity) {
                return environment.relativeVelocity(center, velocity);
            }
            @Override public Vector3d force(SymmetricSailFlapAllocation.Surface surface,
                    Vector3d center, Vector3d normal, Vector3d velocity,
                    double pressure) {
                return environment.force(surface, center, normal, velocity, pressure);
            }
        };
        // One deep copy of the arms, shared by all groups, so later edits to the caller's rows
        // cannot reach the models.
        double[][] frozenArms = Arrays.stream(arms)
                .map(double[]::clone).toArray(double[][]::new);

        for (int body = 0; body < bodies.size(); ++body) {
            ArrayList<Integer> indices = new ArrayList<>();
            ArrayList<SymmetricSailFlapAllocation.Effector> bodyModels = new ArrayList<>();
            for (int index = 0; index < models.size(); ++index) {
                if (flapBodies[index] == body) {
                    indices.add(index);
                    bodyModels.add(models.get(index));
                }
            }
            // A body with neither flaps nor a passive sail gets no group. A body with only a
            // passive sail gets a group with no indices.
            if (indices.isEmpty() && !passiveSails.containsKey(body)) continue;
            boolean[] bodyImmediate = new boolean[arms.length];
            boolean[] bodyBeforeSynaxis = new boolean[arms.length];
            // Slot flags are copied only for slots this body owns; other slots stay false.
            for (int slot = 0; slot < arms.length; ++slot) {
                if (slotBodies[slot] == body) {
                    bodyImmediate[slot] = immediate[slot];
                    bodyBeforeSynaxis[slot] = beforeSynaxis[slot];
                }
            }
            Body owner = bodies.get(body);
            groups.add(new Group(indices.stream().mapToInt(Integer::intValue).toArray(),
                    new PostEngineFlapModel(bodyModels, owner.velocity(), owner.omega(),
                            owner.rotationPoint(), solverCenter, owner.center(),
                            owner.inertia(), owner.mass(), dt, frozenArms, bodyImmediate,
                            bodyBeforeSynaxis, this.environment,
                            passiveSails.getOrDefault(body, PassiveSailPredictor.NONE))));
        }
    }

    /**
     * Each effector's owner has at least that flap, so every effector sits in exactly one group
     * and every entry is filled.
     */
    public double[] currentAngles() {
        double[] result = new double[models.size()];
        for (Group group : groups) {
            double[] local = group.model.currentAngles();
            for (int index = 0; index < local.length; ++index) {
                result[group.indices[index]] = local[index];
            }
        }
        return result;
    }

    public double[] minimumAngles() {
        return models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::minAngleDeg).toArray();
    }
    public double[] maximumAngles() {
        return models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::maxAngleDeg).toArray();
    }
    public boolean hasSynaxis() { return groups.stream().anyMatch(g -> g.model.hasSynaxis()); }
    /**
     * For each surface with deferred motion, remaining is the normalized gap between the current
     * angle and the sampled angle. Its delay is 0.05 s plus remaining/rate, or 0.5 s when the rate
     * is non-finite or at most 1e-6. The result is the maximum, capped at 0.5 s. Example: 10° at
     * 40°/s gives 0.3 s; 10° at 10°/s gives 1.05, capped to 0.5. With no pending motion it is 0.
     */
    public double followingDelaySeconds(double[] nativeRates) {
        if (nativeRates.length != models.size())
            throw new IllegalArgumentException("Flap rates size");
        double[] current = currentAngles();
        double delay = 0.0;
        for (int flap = 0; flap < models.size(); ++flap) {
            for (SymmetricSailFlapAllocation.Surface surface : models.get(flap).surfaces()) {
                DeferredFlapMotion motion = surface.deferredMotion();
                if (motion == null) continue;
                double remaining = Math.abs(SymmetricSailFlapAllocation.normalizeDegrees(
                        current[flap] - motion.sampledAngleDeg()));
                if (remaining <= 1.0e-6) continue;
                double rate = nativeRates[flap];
                delay = Math.max(delay, Double.isFinite(rate) && rate > 1.0e-6
                        ? 0.05 + remaining / rate
                        : 0.5);
            }
        }
        return Math.min(0.5, delay);
    }
    public void updateInstantAngles(double[] angles) {
        for (Group group : groups) group.model.updateInstantAngles(group.angles(angles));
    }

    /**
     * Sums each group's wrench starting from zero; with no groups the result is zero. actual and
     * passiveActual below follow the same pattern.
     */
    public SymmetricSailFlapAllocation.Wrench baseline() {
        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (Group group : groups) total = total.add(group.model.baseline());
        return total;
    }

    public SymmetricSailFlapAllocation.Wrench actual(double[][] axial) {
        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (Group group : groups) total = total.add(group.model.actual(axial));
        return total;
    }
    public SymmetricSailFlapAllocation.Wrench passiveActual(double[][] axial) {
        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (Group group : groups) total = total.add(group.model.passiveActual(axial));
        return total;
    }
    public void forEachPassiveContribution(
            double[][] axial, Consumer<PassiveSailPredictor.Contribution> consumer) {
        for (Group group : groups) group.model.forEachPassiveContribution(axial, consumer);
    }

    /**
     * Each group receives only its own slice of angles, but the full axial array.
     */
    public SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] axial) {
        SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
        for (Group group : groups) {
            total = total.add(group.model.predict(group.angles(angles), axial));
        }
        return total;
    }

    /**
     * indexOf compares with equals. A model not in the list yields -1, and the owner lookup then
     * throws.
     */
    public SymmetricSailFlapAllocation.Wrench predictUnstaged(
            SymmetricSailFlapAllocation.Effector model, double baseAngle,
            boolean currentPhysicalPose) {
        return predictUnstaged(models.indexOf(model), baseAngle, currentPhysicalPose);
    }
    /**
     * Predicts one effector directly against its owner's motion, bypassing the group model but
     * still using the wrapped sampler, so the sail coefficients apply.
     */
    public SymmetricSailFlapAllocation.Wrench predictUnstaged(
            int index, double baseAngle, boolean currentPhysicalPose) {
        Body owner = bodies.get(flapBodies[index]);
        return SymmetricSailFlapAllocation.predict(models.get(index), baseAngle,
                owner.velocity(), owner.omega(), owner.rotationPoint(), solverCenter,
                environment, currentPhysicalPose);
    }
    /**
     * Rigid-body velocity v + ω × (p − rotationPoint) of the owning body. Example: ω = (0,0,1),
     * offset (1,0,0), v = 0 gives (0,1,0).
     */
    public Vector3d pointVelocity(int index, Vector3d point) {
        Body owner = bodies.get(flapBodies[index]);
        return owner.omega().cross(new Vector3d(point).sub(owner.rotationPoint())).add(owner.velocity());
    }

    /**
     * The flap wrench change from the baseline at the given axial values.
     */
    public SymmetricSailFlapAllocation.Wrench delta(double[][] axial) {
        return PostEngineFlapModel.subtract(actual(axial), baseline());
    }

    /**
     * The current physical pose flag follows differenceQuantity.
     */
    public TorquePriorityAllocation.WrenchCorrection correction(
            double[] currentAngles, double[][] velocities, boolean differenceQuantity) {
        return correction(currentAngles, velocities, differenceQuantity,
                differenceQuantity);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(
            double[] currentAngles, double[][] velocities, boolean differenceQuantity,
            boolean currentPhysicalPose) {
        // Per-group corrections are built once here. The returned object sums their predictions,
        // and reports a slot dependency if any group has one.
        List<TorquePriorityAllocation.WrenchCorrection> corrections = groups.stream()
                .map(group -> group.model.correction(group.angles(currentAngles),
                        velocities, differenceQuantity, currentPhysicalPose))
                .toList();
        return new TorquePriorityAllocation.WrenchCorrection() {
            @Override public SymmetricSailFlapAllocation.Wrench predict(double[][] variable) {
                SymmetricSailFlapAllocation.Wrench total = SymmetricSailFlapAllocation.Wrench.zero();
                for (TorquePriorityAllocation.WrenchCorrection correction : corrections) {
                    total = total.add(correction.predict(variable));
                }
                return total;
            }
            @Override public boolean dependsOnSlot(int slot) {
                return corrections.stream().anyMatch(c -> c.dependsOnSlot(slot));
            }
        };
    }

    public AllocationResult compose(
            AllocationResult variable, double[][] axial, double[] engineForce,
            double[] engineTorque, double[][] arms, double[] targetForce,
            double[] targetTorque, double regularization) {
        // The flap delta is evaluated at the variable thruster forces plus the axial values.
        SymmetricSailFlapAllocation.Wrench fixed =
                delta(PostEngineFlapModel.add(variable.thrusterForces(), axial));
        // Cloned so the caller's engine arrays stay untouched.
        double[] localForce = engineForce.clone();
        double[] localTorque = engineTorque.clone();
        // Only the force part of the delta is scaled by regularization; the torque part is added
        // in full.
        for (int axis = 0; axis < 3; ++axis) {
            localForce[axis] += regularization * fixed.force().get(axis);
            localTorque[axis] += fixed.torque().get(axis);
        }
        return AllocationResultComposer.withBaselines(variable, axial, localForce,
                localTorque, arms, targetForce, targetTorque, regularization);
    }

    /**
     * Records the wind settings and air samples only while a joint-solve snapshot is active and
     * the source is a wind environment.
     */
    public void recordEnvironment() {
        if (JointSolveSnapshot.active()
                && sourceEnvironment instanceof SailAerodynamicEnvironment wind) {
            JointSolveSnapshot.put("windTunnelSettings", wind.settings());
            JointSolveSnapshot.put("windTunnelAirSamples",
                    wind.samples());
        }
    }
    public List<SailControl> sailControls() { return List.copyOf(sailControls); }
    public double[] sailCoefficients() { return sailCoefficients.clone(); }
    /**
     * Rejects a wrong length and any value outside [0,1], including NaN, before anything changes.
     * It then re-applies the current angles unchanged through updateInstantAngles after the swap.
     */
    public void setSailCoefficients(double[] requested) {
        if (requested.length != sailControls.size())
            throw new IllegalArgumentException("Sail coefficient count");
        for (double value : requested) {
            if (!Double.isFinite(value) || value < 0.0 || value > 1.0)
                throw new IllegalArgumentException("Sail coefficient must be in [0,1]");
        }
        this.sailCoefficients = requested.clone();
        updateInstantAngles(currentAngles());
    }
    public AssembledSailAllocation.Result allocateSails(double[] force,
            double[] torque, double[] nativeAngles, boolean[] engaged,
            double[][] axial, SailActuatorSolver solver,
            boolean currentPhysicalPose, boolean torquePriority) {
        // evaluateSails swaps in clones rather than writing into this array. Restoring this
        // reference in finally therefore returns the original coefficients even if the solve
        // throws.
        double[] snapshot = sailCoefficients;
        // Built once, before any candidate coefficients are tried, with differenceQuantity false,
        // and shared by every evaluation.
        TorquePriorityAllocation.WrenchCorrection correction =
                correction(nativeAngles, axial, false, currentPhysicalPose);
        try {
            // The first evaluator solves the actuators for each candidate, and the second reuses
            // an actuator result the solver already has.
            return AssembledSailAllocation.solve(snapshot, force, torque,
                    torquePriority,
                    values -> evaluateSails(values, force, torque, nativeAngles,
                            engaged, solver, null, correction),
                    (values, actuator) -> evaluateSails(
                            values, force, torque, nativeAngles, engaged, solver,
                            actuator, correction));
        } finally {
            this.sailCoefficients = snapshot;
        }
    }

    private JointAerodynamicAllocation.Evaluation evaluateSails(
            double[] coefficients, double[] force, double[] torque,
            double[] nativeAngles, boolean[] engaged,
            SailActuatorSolver solver, AllocationResult precomputed,
            TorquePriorityAllocation.WrenchCorrection correction) {
        // Leaves the field holding the last evaluated candidate until allocateSails restores it.
        this.sailCoefficients = coefficients.clone();
        AllocationResult actuator = precomputed == null
                ? solver.solve(force, torque, correction) : precomputed;
        SymmetricSailFlapAllocation.Wrench fixed =
                correction.predict(actuator.thrusterForces());
        // Keeps the thruster forces and achieved wrench, and replaces the last two arrays with the
        // targets minus the predicted flap wrench. Example: a force x target of 100 with a flap
        // force x of 30 leaves 70.
        actuator = new AllocationResult(actuator.thrusterForces(),
                actuator.actualForce(), actuator.actualTorque(),
                new double[] {
                        force[0] - fixed.force().x,
                        force[1] - fixed.force().y,
                        force[2] - fixed.force().z
                },
                new double[] {
                        torque[0] - fixed.torque().x,
                        torque[1] - fixed.torque().y,
                        torque[2] - fixed.torque().z
                });
        return JointAerodynamicAllocation.evaluated(
                force, torque, nativeAngles, engaged, fixed, actuator);
    }
}
