/*
 * Estimates the airflow wrench that flaps and sails put on the native body after engine impulses,
 * by stepping its velocity and angular velocity through ordered phases within one tick. Immediate
 * slot impulses move the body first, and passive sails and early surfaces are evaluated at that
 * motion. Integrated sail surfaces are evaluated after the early wrench has acted for dt, then the
 * sail wrench and beforeSynaxis impulses act before synaxis surfaces are evaluated. A zero-force
 * baseline at the physical angles lets delta() and delta-mode corrections isolate the engines'
 * effect, and correction() freezes angles and prepares effectors once for repeated solver calls.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** Predicts the flap airflow wrench on the native body after the engine impulses are applied. */
public final class PostEngineFlapModel {
    private final List<SymmetricSailFlapAllocation.Effector> models;
    private final Vector3d velocity;
    private final Vector3d omega;
    private final Vector3d rotationPoint;
    private final Vector3d solverCenter;
    private final Vector3d nativeCenter;
    private final Matrix3d inverseInertia;
    private final double dt;
    private final double mass;
    /**
     * Per-effector angles used by baseline() and actual(); they start at each effector's
     * currentAngleDeg and change only through updateInstantAngles.
     */
    private final double[] physicalAngles;
    /**
     * Wrench at physicalAngles with every slot force zero; it is recomputed whenever
     * physicalAngles change and is subtracted by delta(), compose() and delta-mode corrections.
     */
    private SymmetricSailFlapAllocation.Wrench preEngineWrench;
    /**
     * Three lists, each as long as models and index-aligned with it, holding the effectors reduced
     * to that phase's surfaces.
     */
    private final List<SymmetricSailFlapAllocation.Effector> earlyModels;
    private final List<SymmetricSailFlapAllocation.Effector> sailModels;
    private final List<SymmetricSailFlapAllocation.Effector> lateModels;
    private final boolean hasSynaxis;
    /**
     * Per-slot lever arms measured from solverCenter; adding solverCenter and subtracting
     * nativeCenter turns each into a lever about the native centre.
     */
    private final double[][] arms;
    /**
     * Slot masks choosing when a slot's force acts: immediate slots before any airflow is
     * evaluated, beforeSynaxis slots between the sail and synaxis phases; a slot set in both is
     * rejected.
     */
    private final boolean[] immediate;
    private final boolean[] beforeSynaxis;
    private final SymmetricSailFlapAllocation.PressureSampler environment;
    private final PassiveSailPredictor passiveSails;

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               Vector3d velocity, Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter,
                               Vector3d nativeCenter, Matrix3d nativeInertia, double mass, double dt,
                               double[][] arms, boolean[] immediate,
                               SymmetricSailFlapAllocation.PressureSampler environment) {
        // Treats no slot as acting before the synaxis phase.
        this(models, velocity, omega, rotationPoint, solverCenter, nativeCenter, nativeInertia, mass, dt,
                arms, immediate, new boolean[immediate.length], environment);
    }

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               Vector3d velocity, Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter,
                               Vector3d nativeCenter, Matrix3d nativeInertia, double mass, double dt,
                               double[][] arms, boolean[] immediate, boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment) {
        this(models, velocity, omega, rotationPoint, solverCenter, nativeCenter, nativeInertia, mass, dt, arms,
                immediate, beforeSynaxis, environment, PassiveSailPredictor.NONE);
    }

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
                               Vector3d velocity, Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter,
                               Vector3d nativeCenter, Matrix3d nativeInertia, double mass, double dt,
                               double[][] arms, boolean[] immediate, boolean[] beforeSynaxis,
                               SymmetricSailFlapAllocation.PressureSampler environment,
                               PassiveSailPredictor passiveSails) {
        if (arms.length != immediate.length || arms.length != beforeSynaxis.length) {
            throw new IllegalArgumentException("Mismatched airflow slot masks");
        }
        for (int i = 0; i < immediate.length; i++) {
            if (immediate[i] && beforeSynaxis[i]) {
                throw new IllegalArgumentException("An airflow slot cannot apply in both phases");
            }
        }
                // A positive determinant keeps invert() below meaningful, and the negated
                // comparison also rejects a NaN determinant; dt may be zero, which makes every
                // impulse zero.
                if (mass <= 0.0 || !Double.isFinite(mass) || !nativeInertia.isFinite()
                || !(nativeInertia.determinant() > 0.0) || !Double.isFinite(dt) || dt < 0.0) {
                        throw new IllegalArgumentException("Invalid native body state for flap airflow");
                }
                this.models = List.copyOf(models);
        this.velocity = new Vector3d(velocity);
        this.omega = new Vector3d(omega);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.solverCenter = new Vector3d(solverCenter);
        this.nativeCenter = new Vector3d(nativeCenter);
        this.inverseInertia = new Matrix3d(nativeInertia).invert();
        this.mass = mass;
        this.dt = dt;
        this.arms = arms;
        this.immediate = immediate.clone();
        this.beforeSynaxis = beforeSynaxis.clone();
        this.environment = environment;
        this.passiveSails = passiveSails;
        // Angles are read in list order, so index i of every per-effector array refers to
        // models.get(i).
        this.physicalAngles = models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::currentAngleDeg).toArray();
        this.earlyModels = models.stream().map(model -> phase(model, 0)).toList();
        this.sailModels = models.stream().map(model -> phase(model, 1)).toList();
        this.lateModels = models.stream().map(model -> phase(model, 2)).toList();
        // True when any effector has a synaxis surface; sail-only setups still reach the later
        // phases through the check in predict.
        this.hasSynaxis = lateModels.stream().anyMatch(model -> !model.surfaces().isEmpty());
        // Baseline: physical angles, deferred pose on, and one zero force row per slot, so no slot
        // impulse moves the body.
        this.preEngineWrench = predict(physicalAngles, new double[arms.length][3], true);
    }

    /** Keeps only the surfaces of one phase: 0 = early, 1 = integrated sails, 2 = synaxis. */
    private static SymmetricSailFlapAllocation.Effector phase(SymmetricSailFlapAllocation.Effector model,
                                                              int phase) {
        // Order matters: a surface with a synaxis goes to phase 2 even if it is also an integrated
        // sail, and an integrated surface in any mode other than SAIL falls to phase 0, so each
        // surface lands in exactly one phase.
        return new SymmetricSailFlapAllocation.Effector(model.currentAngleDeg(), model.minAngleDeg(),
                model.maxAngleDeg(), model.rotationAxis(), model.rotationAnchor(),
                model.surfaces().stream().filter(surface -> ((surface.synaxis() != null ? 2
                        : surface.integrated() != null && surface.integrated().mode() == IntegratedSailMode.SAIL ? 1
                        : 0) == phase)).toList(),
                model.instantAngleResponse());
    }

    public double[] currentAngles() {
        // A copy, so callers cannot edit physicalAngles without going through updateInstantAngles.
        return physicalAngles.clone();
    }

    public boolean hasSynaxis() {
        return hasSynaxis;
    }

    public void updateInstantAngles(double[] angles) {
        for (int i = 0; i < models.size(); i++) {
            // Only instant-response effectors take the new angle and the others keep theirs, yet
            // angles must still hold at least models.size() entries.
            if (models.get(i).instantAngleResponse()) {
                physicalAngles[i] = angles[i];
            }
        }
        // The baseline follows the new angles so later deltas stay measured against the current
        // physical pose.
        preEngineWrench = predict(physicalAngles, new double[arms.length][3], true);
    }

    public SymmetricSailFlapAllocation.Wrench baseline() {
        return preEngineWrench;
    }

    /**
     * Physical angles with the deferred pose flag on; the public predict instead evaluates trial
     * angles with it off.
     */
    public SymmetricSailFlapAllocation.Wrench actual(double[][] totalForces) {
        return predict(physicalAngles, totalForces, true);
    }

    public SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces) {
        return predict(angles, totalForces, false);
    }

    private SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces,
                                                       boolean physicalDeferredPose) {
        return predict(angles, totalForces, physicalDeferredPose, null);
    }

    private SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces,
                                                       boolean physicalDeferredPose,
                                                       PreparedPrediction prepared) {
        Vector3d impulse = new Vector3d();
        Vector3d angularImpulse = new Vector3d();
        // Example: arm (1,0,0) with solverCenter equal to nativeCenter, force (0,10,0) and dt 0.05
        // give impulse (0,0.5,0) and angular impulse (0,0,0.5); with mass 2 the velocity gains
        // (0,0.25,0).
        for (int i = 0; i < immediate.length; i++) {
            if (!immediate[i]) continue;
            Vector3d j = new Vector3d(totalForces[i]).mul(dt);
            impulse.add(j);
            angularImpulse.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(j));
        }
        Vector3d v = new Vector3d(velocity).fma(1.0 / mass, impulse);
        Vector3d w = new Vector3d(omega).add(inverseInertia.transform(angularImpulse));
        // With a prepared prediction the early phase may come from its cache instead of evaluating
        // every effector again.
        SymmetricSailFlapAllocation.Wrench total = prepared == null
                ? earlyWrench(angles, v, w, physicalDeferredPose)
                : prepared.early(v, w);

        // The later phases run only when a sail or synaxis surface exists; otherwise beforeSynaxis
        // impulses would have no surface left to influence.
        if (hasSynaxis() || sailModels.stream().anyMatch(model -> !model.surfaces().isEmpty())) {
            // Phase torques are taken about solverCenter, so the force's moment about nativeCenter
            // is added before integrating angular velocity over dt.
            Vector3d nativeTorque = new Vector3d(solverCenter).sub(nativeCenter).cross(total.force()).add(total.torque());
            Vector3d afterSailsV = new Vector3d(v).fma(dt / mass, total.force());
            Vector3d afterSailsW = new Vector3d(w).add(inverseInertia.transform(nativeTorque.mul(dt)));
            SymmetricSailFlapAllocation.Wrench assembled = SymmetricSailFlapAllocation.Wrench.zero();
            for (int i = 0; i < models.size(); i++) {
                                assembled = assembled.add(prepared == null
                                                ? SymmetricSailFlapAllocation.predict(sailModels.get(i), angles[i], afterSailsV, afterSailsW,
                                                                rotationPoint, solverCenter, environment, physicalDeferredPose)
                                                : prepared.sails[i].predict(afterSailsV, afterSailsW));
            }
            total = total.add(assembled);

            // afterSailsV and afterSailsW are advanced in place: first by the sail wrench over dt,
            // then by beforeSynaxis impulses, giving the motion at which synaxis surfaces are
            // evaluated.
            afterSailsV.fma(dt / mass, assembled.force());
            Vector3d assembledTorque = new Vector3d(solverCenter).sub(nativeCenter).cross(assembled.force()).add(assembled.torque());
            afterSailsW.add(inverseInertia.transform(assembledTorque.mul(dt)));
            impulse.zero();
            angularImpulse.zero();
            for (int i = 0; i < beforeSynaxis.length; i++) {
                if (!beforeSynaxis[i]) continue;
                Vector3d j = new Vector3d(totalForces[i]).mul(dt);
                impulse.add(j);
                angularImpulse.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(j));
            }
            afterSailsV.fma(1.0 / mass, impulse);
            afterSailsW.add(inverseInertia.transform(angularImpulse));
            for (int i = 0; i < models.size(); i++) {
                                total = total.add(prepared == null
                                                ? SymmetricSailFlapAllocation.predict(lateModels.get(i), angles[i], afterSailsV, afterSailsW,
                                                                rotationPoint, solverCenter, environment, physicalDeferredPose)
                                                : prepared.late[i].predict(afterSailsV, afterSailsW));
            }
        }
        // With a prepared prediction total may be the cached early Wrench itself, so a new Wrench
        // is returned rather than that instance.
        return prepared == null ? total : new SymmetricSailFlapAllocation.Wrench(total.force(), total.torque());
    }

    private SymmetricSailFlapAllocation.Wrench earlyWrench(double[] angles, Vector3d v, Vector3d w,
                                                            boolean physicalPose) {
        // Passive sails get copies of v and w so nothing they do to them can change the motion
        // used by the effector loop and later phases.
        SymmetricSailFlapAllocation.Wrench total = passiveSails == PassiveSailPredictor.NONE
                ? SymmetricSailFlapAllocation.Wrench.zero()
                : passiveSails.predict(new Vector3d(v), new Vector3d(w));
        for (int i = 0; i < models.size(); i++) {
            total = total.add(SymmetricSailFlapAllocation.predict(earlyModels.get(i), angles[i], v, w,
                    rotationPoint, solverCenter, environment, physicalPose));
        }
        return total;
    }

    /**
     * Phase effectors prepared once for fixed angles and pose flag and reused across many predict
     * calls from one correction.
     */
    private final class PreparedPrediction {
        final SymmetricSailFlapAllocation.PreparedEffector[] early;
        final SymmetricSailFlapAllocation.PreparedEffector[] sails;
        final SymmetricSailFlapAllocation.PreparedEffector[] late;
        /**
         * Last early-phase input and result; v and w are matched by exact Vector3d equality.
         */
        Vector3d cachedVelocity;
        Vector3d cachedOmega;
        SymmetricSailFlapAllocation.Wrench cachedEarly;

        PreparedPrediction(double[] angles, boolean physicalPose) {
            early = prepare(earlyModels, angles, physicalPose);
            sails = prepare(sailModels, angles, physicalPose);
            late = prepare(lateModels, angles, physicalPose);
        }

        private SymmetricSailFlapAllocation.PreparedEffector[] prepare(
                List<SymmetricSailFlapAllocation.Effector> phase, double[] angles, boolean physicalPose) {
            SymmetricSailFlapAllocation.PreparedEffector[] result =
                    new SymmetricSailFlapAllocation.PreparedEffector[phase.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = SymmetricSailFlapAllocation.prepare(phase.get(i), angles[i], rotationPoint,
                        solverCenter, environment, physicalPose);
            }
            return result;
        }

        SymmetricSailFlapAllocation.Wrench early(Vector3d v, Vector3d w) {
            // The cached early wrench, passive sails included, is reused only for an identical
            // motion while every prepared early effector reports unchanged coefficients; any miss
            // recomputes and replaces the cache.
            if (cachedEarly != null && v.equals(cachedVelocity) && w.equals(cachedOmega)
                    && coefficientsUnchanged()) {
                return cachedEarly;
            }
            SymmetricSailFlapAllocation.Wrench total = passiveSails == PassiveSailPredictor.NONE
                    ? SymmetricSailFlapAllocation.Wrench.zero()
                    : passiveSails.predict(new Vector3d(v), new Vector3d(w));
            for (SymmetricSailFlapAllocation.PreparedEffector model : early) {
                total = total.add(model.predict(v, w));
            }
            cachedVelocity = new Vector3d(v);
            cachedOmega = new Vector3d(w);
            cachedEarly = total;
            return total;
        }

        private boolean coefficientsUnchanged() {
            for (SymmetricSailFlapAllocation.PreparedEffector model : early) {
                if (!model.coefficientsUnchanged()) {
                    return false;
                }
            }
            return true;
        }
    }

    public SymmetricSailFlapAllocation.Wrench passiveActual(double[][] totalForces) {
        if (passiveSails == PassiveSailPredictor.NONE) return SymmetricSailFlapAllocation.Wrench.zero();
        // Only passive sails, at the same motion predict uses for the early phase; sail and
        // synaxis phases are not included.
        PassiveMotion motion = passiveMotion(totalForces);
        return passiveSails.predict(motion.velocity(), motion.omega());
    }

    /** Reports each passive sail contribution at the motion reached after the immediate impulses. */
    public void forEachPassiveContribution(double[][] totalForces, Consumer<PassiveSailPredictor.Contribution> observer) {
        if (passiveSails == PassiveSailPredictor.NONE) return;
        PassiveMotion motion = passiveMotion(totalForces);
        passiveSails.forEachContribution(motion.velocity(), motion.omega(), observer);
    }

    private record PassiveMotion(Vector3d velocity, Vector3d omega) {}

    /**
     * Repeats the immediate-impulse step at the start of predict without evaluating any surface.
     */
    private PassiveMotion passiveMotion(double[][] totalForces) {
        Vector3d impulse = new Vector3d();
        Vector3d torque = new Vector3d();
        for (int i = 0; i < immediate.length; i++) {
            if (!immediate[i]) continue;
            Vector3d j = new Vector3d(totalForces[i]).mul(dt);
            impulse.add(j);
            torque.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(j));
        }
        return new PassiveMotion(
                new Vector3d(velocity).fma(1.0 / mass, impulse),
                new Vector3d(omega).add(inverseInertia.transform(torque)));
    }

    public SymmetricSailFlapAllocation.Wrench delta(double[][] totalForces) {
        // Change in the full flap wrench caused by the given slot forces, relative to the
        // zero-force baseline at the physical angles.
        return subtract(actual(totalForces), preEngineWrench);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles, double[][] baselines, boolean delta) {
        // The delta flag also picks the pose flag: delta corrections use the physical deferred
        // pose, absolute ones do not.
        return correction(angles, baselines, delta, delta);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles, double[][] baselines,
                                                                boolean delta, boolean physicalDeferredPose) {
        // Angles are cloned and effectors prepared once, so every solver call reuses them and
        // later edits to the caller's array have no effect.
        double[] frozenAngles = angles.clone();
        PreparedPrediction prepared = new PreparedPrediction(frozenAngles, physicalDeferredPose);
        return new TorquePriorityAllocation.WrenchCorrection() {
            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] variable) {
                // variable holds the solver's per-slot forces on top of baselines; preEngineWrench
                // is read at call time, so a later updateInstantAngles changes what is subtracted.
                SymmetricSailFlapAllocation.Wrench value = PostEngineFlapModel.this.predict(
                        frozenAngles, PostEngineFlapModel.add(variable, baselines), physicalDeferredPose, prepared);
                return delta ? PostEngineFlapModel.subtract(value, preEngineWrench) : value;
            }

            @Override
            public boolean dependsOnSlot(int slot) {
                // A slot matters only if its impulse moves the body before some evaluated surface:
                // immediate slots always, beforeSynaxis slots only when synaxis surfaces exist.
                return immediate[slot] || PostEngineFlapModel.this.hasSynaxis() && beforeSynaxis[slot];
            }
        };
    }

    public AllocationResult compose(AllocationResult variable, double[][] baselines, double[] externalForce,
                                    double[] externalTorque, double[][] arms, double[] targetForce,
                                    double[] targetTorque, double scale) {
        // The flap delta is folded into the external wrench, force multiplied by scale and torque
        // added as is, before composing with the variable result.
        SymmetricSailFlapAllocation.Wrench delta = delta(add(variable.thrusterForces(), baselines));
        double[] f = externalForce.clone();
        double[] t = externalTorque.clone();
        f[0] += scale * delta.force().x;
        f[1] += scale * delta.force().y;
        f[2] += scale * delta.force().z;
        t[0] += delta.torque().x;
        t[1] += delta.torque().y;
        t[2] += delta.torque().z;
        return AllocationResultComposer.withBaselines(variable, baselines, f, t, arms, targetForce, targetTorque, scale);
    }

    public static double[][] add(double[][] variable, double[][] baseline) {
        // Row count follows variable and only three components per row are summed, so baseline
        // needs at least as many rows; the result is a new array.
        double[][] total = new double[variable.length][3];
        for (int i = 0; i < total.length; i++) {
            for (int k = 0; k < 3; k++) {
                total[i][k] = variable[i][k] + baseline[i][k];
            }
        }
        return total;
    }

    public static SymmetricSailFlapAllocation.Wrench subtract(SymmetricSailFlapAllocation.Wrench a,
                                                              SymmetricSailFlapAllocation.Wrench b) {
        return new SymmetricSailFlapAllocation.Wrench(
                new Vector3d(a.force()).sub(b.force()),
                new Vector3d(a.torque()).sub(b.torque()));
    }

    public void recordEnvironment() {
        // Stores wind settings and air samples only while a snapshot is active and the environment
        // is a SailAerodynamicEnvironment.
        if (JointSolveSnapshot.active()
                && environment instanceof SailAerodynamicEnvironment wind) {
            JointSolveSnapshot.put("windTunnelSettings", wind.settings());
            JointSolveSnapshot.put("windTunnelAirSamples", wind.samples());
        }
    }
}
