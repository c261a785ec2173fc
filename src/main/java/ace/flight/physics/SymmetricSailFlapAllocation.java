package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.joml.Vector3d;

public final class SymmetricSailFlapAllocation {
    /**
     * Default parallel drag scalar, used by the short Surface constructor and as the fallback when
     * a configured value is negative or not finite.
     */
    public static final double NORMAL_DRAG_SCALAR = 1.75;
    /**
     * Default directionless drag scalar, with the same fallback role as NORMAL_DRAG_SCALAR but for
     * the term along the velocity.
     */
    public static final double DIRECTIONLESS_DRAG_SCALAR = 0.068_882_026;
    /**
     * The first pass samples the whole reachable range at 17 evenly spaced angles, endpoints
     * included.
     */
    private static final int FULL_GRID_SEGMENTS = 16;
    /**
     * Later passes sample 9 angles in a window around the current best angle.
     */
    private static final int LOCAL_GRID_SEGMENTS = 8;
    /**
     * The number of sweeps over all effectors; from the second sweep on, each sweep shrinks the
     * local window by a factor of four.
     */
    private static final int COORDINATE_PASSES = 7;
    /**
     * Squared torque error counts 16 times as much as squared force error, so a torque miss of
     * 0.25 costs as much as a force miss of 1.
     */
    private static final double TORQUE_ERROR_WEIGHT = 16.0;
    /**
     * Weight on how far an effector's wrench moves away from its wrench at the zero angle.
     */
    private static final double CONTROL_EFFORT_WEIGHT = 0.02;
    /**
     * Weight on how far an effector's wrench moves away from its wrench at the preferred angle; it
     * applies only when preferred angles are supplied.
     */
    private static final double TARGET_CHANGE_WEIGHT = 0.08;
    /**
     * Tolerance for treating two scores as tied, and the lower limit on angle magnitude below
     * which the tie-breaker term is switched off.
     */
    private static final double SCORE_EPSILON = 1.0e-9;

    private SymmetricSailFlapAllocation() {
    }

    /**
     * Supplies air data at world points; getPressure is the only abstract method, so a lambda can
     * serve as a sampler, and the defaults give a neutral density, a coefficient of 1 and the
     * plain drag law.
     */
    @FunctionalInterface
    public interface PressureSampler {
        double getPressure(double x, double y, double z);

        /**
         * Lets a sampler return a variant for one surface at one candidate angle; the default
         * returns itself, so the angle has no effect.
         */
        default PressureSampler atAngle(Surface surface, double targetAngleDeg) {
            return this;
        }

        /**
         * Density passed to the integrated surface model; predict and prepare read it only for
         * surfaces that have one.
         */
        default double integratedDensity(double x, double y, double z) {
            return 0.0;
        }

        /**
         * Coefficient passed to the integrated model's force; PreparedEffector queries it again on
         * every predict call and records it.
         */
        default double integratedCoefficient(IntegratedFlapAerodynamics integrated) {
            return 1.0;
        }

        default Vector3d relativeVelocity(Vector3d center, Vector3d bodyPointVelocity) {
            return new Vector3d(bodyPointVelocity);
        }

        /**
         * Drag against the body-point velocity v with unit normal n: F = -p*kPar*(n·v)*n -
         * p*kDir*v. For example, with n=(0,1,0), v=(0,-10,0), p=1, kPar=2 and kDir=0.1, the normal
         * term gives (0,20,0) and the directionless term adds (0,1,0), for a total of (0,21,0).
         */
        default Vector3d force(
                Surface surface,
                Vector3d center,
                Vector3d surfaceNormal,
                Vector3d bodyPointVelocity,
                double pressure
        ) {
            double dragScalar = pressure * surface.parallelDragScalar();
            double directionlessDragScalar = pressure * surface.directionlessDragScalar();
            return new Vector3d(surfaceNormal).mul(-dragScalar * surfaceNormal.dot(bodyPointVelocity))
                    .fma(-directionlessDragScalar, bodyPointVelocity);
        }
    }

    /**
     * One panel of an effector; the force comes from integrated if it is set, otherwise from
     * synaxis, otherwise from the pressure-based drag law, and deferredMotion, when set, replaces
     * the effector's hinge for this panel.
     */
    public record Surface(
            Vector3d center,
            Vector3d normal,
            double parallelDragScalar,
            double directionlessDragScalar,
            String blockClassName,
            SynaxisFlapAerodynamics.Sample synaxis,
            IntegratedFlapAerodynamics integrated,
            DeferredFlapMotion deferredMotion
    ) {
        /**
         * Each shorter constructor fills the remaining components with the default scalars or with
         * null, so the panel falls back to the pressure-based drag law and the effector's own
         * hinge.
         */
        public Surface(Vector3d center, Vector3d normal) {
            this(center, normal, NORMAL_DRAG_SCALAR, DIRECTIONLESS_DRAG_SCALAR);
        }

        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, null);
        }

        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar,
                String blockClassName
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, blockClassName, null);
        }

        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar,
                String blockClassName,
                SynaxisFlapAerodynamics.Sample synaxis
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, blockClassName, synaxis, null);
        }

        public Surface(
                Vector3d center,
                Vector3d normal,
                double parallelDragScalar,
                double directionlessDragScalar,
                String blockClassName,
                SynaxisFlapAerodynamics.Sample synaxis,
                IntegratedFlapAerodynamics integrated
        ) {
            this(center, normal, parallelDragScalar, directionlessDragScalar, blockClassName, synaxis, integrated, null);
        }

        /**
         * Copies the vectors so that later changes to the caller's vectors don't move the panel,
         * and normalizes the normal because the drag law and the rotation both treat it as unit
         * length.
         */
        public Surface {
            center = new Vector3d(center);
            normal = new Vector3d(normal).normalize();
            // A negative, NaN or infinite scalar is replaced by its default rather than rejected.
            parallelDragScalar = sanitizeDragScalar(parallelDragScalar, NORMAL_DRAG_SCALAR);
            directionlessDragScalar = sanitizeDragScalar(directionlessDragScalar, DIRECTIONLESS_DRAG_SCALAR);
        }
    }

    /**
     * A hinged control with an allowed angle range in degrees, a rotation axis and anchor shared
     * by its panels, and the panels themselves.
     */
    public record Effector(
            double currentAngleDeg,
            double minAngleDeg,
            double maxAngleDeg,
            Vector3d rotationAxis,
            Vector3d rotationAnchor,
            List<Surface> surfaces,
            boolean instantAngleResponse
    ) {
        public Effector(
                double currentAngleDeg,
                double minAngleDeg,
                double maxAngleDeg,
                Vector3d rotationAxis,
                Vector3d rotationAnchor,
                List<Surface> surfaces
        ) {
            // The six-argument form sets instantAngleResponse to false.
            this(currentAngleDeg, minAngleDeg, maxAngleDeg, rotationAxis, rotationAnchor, surfaces, false);
        }

        /**
         * Reorders the limits so that min <= max, which clamp and the search window rely on,
         * normalizes the axis for rotateAroundAxis, and takes an unmodifiable copy of the
         * surfaces.
         */
        public Effector {
            double minimum = Math.min(minAngleDeg, maxAngleDeg);
            double maximum = Math.max(minAngleDeg, maxAngleDeg);
            minAngleDeg = minimum;
            maxAngleDeg = maximum;
            rotationAxis = new Vector3d(rotationAxis).normalize();
            rotationAnchor = new Vector3d(rotationAnchor);
            surfaces = List.copyOf(surfaces);
        }
    }

    /**
     * A force and torque pair; the constructor copies both vectors, so wrenches can be shared
     * without one caller's changes reaching another.
     */
    public record Wrench(Vector3d force, Vector3d torque) {
        public Wrench {
            force = new Vector3d(force);
            torque = new Vector3d(torque);
        }

        public static Wrench zero() {
            return new Wrench(new Vector3d(), new Vector3d());
        }

        /**
         * Returns a new wrench with component-wise sums and leaves both inputs unchanged.
         */
        public Wrench add(Wrench other) {
            return new Wrench(new Vector3d(force).add(other.force), new Vector3d(torque).add(other.torque));
        }
    }

    /**
     * Chosen angles, one per effector in input order, plus the summed wrench the solver predicts
     * for them; the array is cloned on construction.
     */
    public record Result(double[] targetAnglesDeg, Wrench predictedWrench) {
        public Result {
            targetAnglesDeg = targetAnglesDeg.clone();
        }
    }

    /**
     * Solves with no preferred angles and no step limit, so every effector is searched over its
     * full range and the target-change term is left out.
     */
    public static Result solve(
            List<Effector> effectors,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        return solve(
                effectors,
                targetForce,
                targetTorque,
                bodyLinearVelocity,
                bodyAngularVelocity,
                velocityRotationPoint,
                centerOfMass,
                pressureSampler,
                null,
                Double.POSITIVE_INFINITY
        );
    }

    /**
     * Wraps predict in a per-index wrench function and hands off to the core solver, so the search
     * itself does not depend on the aerodynamic model.
     */
    public static Result solve(
            List<Effector> effectors,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            double[] preferredAnglesDeg,
            double maxTargetStepDeg
    ) {
        return solve(
                effectors,
                targetForce,
                targetTorque,
                (effectorIndex, angleDeg) -> predict(
                        effectors.get(effectorIndex),
                        angleDeg,
                        bodyLinearVelocity,
                        bodyAngularVelocity,
                        velocityRotationPoint,
                        centerOfMass,
                        pressureSampler
                ),
                preferredAnglesDeg,
                maxTargetStepDeg
        );
    }

    /**
     * Core coordinate-descent solver. predictWrench maps an effector index and an angle to that
     * effector's wrench; preferredAnglesDeg may be null or shorter than the list; maxTargetStepDeg
     * limits each angle to within that many degrees of both its current and its preferred angle.
     */
    public static Result solve(
            List<Effector> effectors,
            double[] targetForce,
            double[] targetTorque,
            BiFunction<Integer, Double, Wrench> predictWrench,
            double[] preferredAnglesDeg,
            double maxTargetStepDeg
    ) {
        int effectorCount = effectors.size();
        // With no effectors the result is an empty angle array and a zero wrench.
        if (effectorCount == 0) {
            return new Result(new double[0], Wrench.zero());
        }

        double[] targetAnglesDeg = new double[effectorCount];
        double[] preferredTargetsDeg = new double[effectorCount];
        List<Wrench> currentWrenches = new ArrayList<>(effectorCount);
        List<Wrench> neutralWrenches = new ArrayList<>(effectorCount);
        List<Wrench> preferredWrenches = new ArrayList<>(effectorCount);
        List<SearchBounds> searchBounds = new ArrayList<>(effectorCount);
        Vector3d predictedForce = new Vector3d();
        Vector3d predictedTorque = new Vector3d();
        for (int index = 0; index < effectorCount; index++) {
            Effector effector = effectors.get(index);
            // Neutral means zero degrees, clamped into range; for a range of 5 to 40 the neutral
            // angle is 5.
            double neutralAngleDeg = clamp(0.0, effector.minAngleDeg(), effector.maxAngleDeg());
            neutralWrenches.add(predictWrench.apply(index, neutralAngleDeg));
            // The current angle is wrapped into (-180, 180] before clamping, so a stored angle of
            // 350 becomes -10.
            double currentAngleDeg = clamp(normalizeDegrees(effector.currentAngleDeg()), effector.minAngleDeg(), effector.maxAngleDeg());
            // Falls back to the current angle for a missing, out-of-bounds or non-finite preferred
            // entry.
            double preferredAngleDeg = preferredAngle(preferredAnglesDeg, index, currentAngleDeg, effector);
            SearchBounds bounds = reachableSearchBounds(effector, currentAngleDeg, preferredAngleDeg, maxTargetStepDeg);
            // When the step limit leaves the preferred angle out of reach, the search starts from
            // the nearest reachable angle instead; see reachableSearchBounds for an example.
            preferredAngleDeg = clamp(preferredAngleDeg, bounds.min(), bounds.max());
            searchBounds.add(bounds);
            targetAnglesDeg[index] = preferredAngleDeg;
            preferredTargetsDeg[index] = preferredAngleDeg;
            Wrench wrench = predictWrench.apply(index, preferredAngleDeg);
            currentWrenches.add(wrench);
            // A null entry here makes score drop the target-change term for every effector when no
            // preferred array was given.
            preferredWrenches.add(preferredAnglesDeg == null ? null : wrench);
            predictedForce.add(wrench.force());
            predictedTorque.add(wrench.torque());
        }

        // Coordinate descent: a full grid on the first pass, then ever narrower local grids.
        for (int pass = 0; pass < COORDINATE_PASSES; pass++) {
            for (int index = 0; index < effectorCount; index++) {
                Effector effector = effectors.get(index);
                Wrench currentWrench = currentWrenches.get(index);
                Wrench neutralWrench = neutralWrenches.get(index);
                Wrench preferredWrench = preferredWrenches.get(index);
                SearchBounds bounds = searchBounds.get(index);
                // Subtracting this effector's wrench from the running totals leaves the
                // contribution of all the others, so each candidate total is the remainder plus
                // the candidate's wrench.
                Vector3d remainingForce = new Vector3d(predictedForce).sub(currentWrench.force());
                Vector3d remainingTorque = new Vector3d(predictedTorque).sub(currentWrench.torque());
                double fullRange = bounds.max() - bounds.min();
                // For pass p >= 1 the half-width is the full range divided by 4^p; with bounds of
                // -30 to 30 this gives ±15 on pass 1 (a step of 3.75 across 8 segments) and ±3.75
                // on pass 2 (a step of 0.9375).
                double searchRange = pass == 0 ? fullRange * 0.5 : fullRange / Math.pow(4.0, pass);
                // The first pass spans the full reachable bounds, and later passes center on the
                // best angle so far, clipped to those bounds.
                double searchMin = pass == 0
                        ? bounds.min()
                        : Math.max(bounds.min(), targetAnglesDeg[index] - searchRange);
                double searchMax = pass == 0
                        ? bounds.max()
                        : Math.min(bounds.max(), targetAnglesDeg[index] + searchRange);
                int segments = pass == 0 ? FULL_GRID_SEGMENTS : LOCAL_GRID_SEGMENTS;
                double bestAngleDeg = targetAnglesDeg[index];
                Wrench bestWrench = currentWrench;
                // The incumbent angle is scored first, so a candidate replaces it only when it is
                // strictly better by more than SCORE_EPSILON or when it ties and is closer to the
                // preferred angle.
                double bestScore = score(
                        new Vector3d(remainingForce).add(currentWrench.force()),
                        new Vector3d(remainingTorque).add(currentWrench.torque()),
                        targetForce,
                        targetTorque,
                        currentWrench,
                        neutralWrench,
                        preferredWrench,
                        bestAngleDeg,
                        effector
                );

                // Samples run from searchMin to searchMax inclusive, so each pass evaluates
                // segments + 1 angles.
                for (int sample = 0; sample <= segments; sample++) {
                    double normalized = segments == 0 ? 0.0 : sample / (double) segments;
                    double angleDeg = searchMin + (searchMax - searchMin) * normalized;
                    Wrench wrench = predictWrench.apply(index, angleDeg);
                    Vector3d candidateForce = new Vector3d(remainingForce).add(wrench.force());
                    Vector3d candidateTorque = new Vector3d(remainingTorque).add(wrench.torque());
                    double candidateScore = score(
                            candidateForce,
                            candidateTorque,
                            targetForce,
                            targetTorque,
                            wrench,
                            neutralWrench,
                            preferredWrench,
                            angleDeg,
                            effector
                    );
                    // Near-ties go to the angle closer to the preferred target; that keeps the
                    // result stable when several angles give the same wrench, for example when no
                    // air reaches a panel.
                    if (candidateScore + SCORE_EPSILON < bestScore
                            || Math.abs(candidateScore - bestScore) <= SCORE_EPSILON && closerToPreferred(angleDeg, bestAngleDeg, preferredTargetsDeg[index])) {
                        bestAngleDeg = angleDeg;
                        bestWrench = wrench;
                        bestScore = candidateScore;
                    }
                }

                // Zero is rarely on the grid, so it is tried exactly whenever the window contains
                // it. It wins whenever it is no worse than the best score plus SCORE_EPSILON, so a
                // flap returns to exactly zero when that costs nothing.
                if (searchMin <= 0.0 && searchMax >= 0.0) {
                    Wrench wrench = predictWrench.apply(index, 0.0);
                    Vector3d candidateForce = new Vector3d(remainingForce).add(wrench.force());
                    Vector3d candidateTorque = new Vector3d(remainingTorque).add(wrench.torque());
                    double candidateScore = score(
                            candidateForce,
                            candidateTorque,
                            targetForce,
                            targetTorque,
                            wrench,
                            neutralWrench,
                            preferredWrench,
                            0.0,
                            effector
                    );
                    if (candidateScore <= bestScore + SCORE_EPSILON) {
                        bestAngleDeg = 0.0;
                        bestWrench = wrench;
                        bestScore = candidateScore;
                    }
                }

                // Storing the winner right away means the next effector in this pass is optimized
                // against the updated totals (Gauss–Seidel order, not simultaneous updates).
                targetAnglesDeg[index] = bestAngleDeg;
                currentWrenches.set(index, bestWrench);
                // Rebuilding the totals from the remainder swaps out this effector's old
                // contribution for its new one without summing every effector again.
                predictedForce.set(remainingForce).add(bestWrench.force());
                predictedTorque.set(remainingTorque).add(bestWrench.torque());
            }
        }

        return new Result(targetAnglesDeg, new Wrench(predictedForce, predictedTorque));
    }

    /**
     * Predicts with deferredMotion panels rotated from their sampled angle to the target, not held
     * in place.
     */
    public static Wrench predict(
            Effector effector,
            double targetAngleDeg,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        return predict(effector, targetAngleDeg, bodyLinearVelocity, bodyAngularVelocity, velocityRotationPoint,
                centerOfMass, pressureSampler, false);
    }

    /**
     * Predicts one effector's wrench at a candidate angle. Each panel is turned by the signed
     * shortest difference from its reference angle to the target, its velocity comes from the
     * body's rotation about velocityRotationPoint plus the linear velocity, and its force
     * contributes torque about centerOfMass.
     */
    public static Wrench predict(
            Effector effector,
            double targetAngleDeg,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            boolean instantDeferredResponse
    ) {
        // An effector with no surfaces produces no force and no torque.
        if (effector.surfaces().isEmpty()) {
            return Wrench.zero();
        }
        // An effector whose range collapses onto its current angle is fixed, so the target is
        // ignored and the panels stay where they are.
        if (effector.minAngleDeg() == effector.currentAngleDeg() && effector.maxAngleDeg() == effector.currentAngleDeg()) {
            targetAngleDeg = effector.currentAngleDeg();
        }
        // The shortest signed difference keeps the rotation under a half turn; a move from 170 to
        // -170 is +20 degrees, not -340.
        double angleDeltaRad = Math.toRadians(shortestDegrees(effector.currentAngleDeg(), targetAngleDeg));
        Vector3d effectorRotationAxis = effector.rotationAxis();
        Vector3d effectorRotationAnchor = effector.rotationAnchor();
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();

        for (Surface surface : effector.surfaces()) {
            DeferredFlapMotion motion = surface.deferredMotion();
            // A panel with deferredMotion turns about its own axis and pivot, and it measures its
            // rotation from its own sampled angle instead of the effector's current angle.
            Vector3d surfaceRotationAxis = motion == null
                    ? effectorRotationAxis
                    : new Vector3d(motion.axis().x, motion.axis().y, motion.axis().z);
            Vector3d surfaceRotationAnchor = motion == null
                    ? effectorRotationAnchor
                    : new Vector3d(motion.pivot().x, motion.pivot().y, motion.pivot().z);
            // With instantDeferredResponse, deferred panels are evaluated at their sampled pose
            // with no extra rotation.
            double surfaceAngleDeltaRad = motion == null
                    ? angleDeltaRad
                    : instantDeferredResponse
                            ? 0.0
                            : Math.toRadians(shortestDegrees(motion.sampledAngleDeg(), targetAngleDeg));
            // The center is moved to the pivot's frame, rotated and moved back, so the rotation is
            // about the pivot rather than about the origin.
            Vector3d rotatedCenter = rotateAroundAxis(
                    new Vector3d(surface.center()).sub(surfaceRotationAnchor),
                    surfaceRotationAxis,
                    surfaceAngleDeltaRad
            ).add(surfaceRotationAnchor);
            Vector3d rotatedNormal = rotateAroundAxis(surface.normal(), surfaceRotationAxis, surfaceAngleDeltaRad)
                    .normalize();
            Vector3d relativeRotationPoint = new Vector3d(rotatedCenter).sub(velocityRotationPoint);
            // The rigid-body point velocity is ω × r + v, where r runs from velocityRotationPoint
            // to the rotated center.
            Vector3d bodyPointVelocity = new Vector3d(bodyAngularVelocity).cross(relativeRotationPoint, new Vector3d())
                    .add(bodyLinearVelocity);
            // The sampler gets a chance to specialize for this panel and candidate angle before
            // any density, coefficient or pressure is read.
            PressureSampler surfacePressureSampler = pressureSampler.atAngle(surface, targetAngleDeg);
            Vector3d surfaceForce;
            // The integrated model takes priority over the synaxis sample, which takes priority
            // over pressure drag; only the last reads getPressure.
            if (surface.integrated() != null) {
                surfaceForce = surface.integrated().sample(
                        rotatedNormal,
                        bodyPointVelocity,
                        surfacePressureSampler.integratedDensity(rotatedCenter.x, rotatedCenter.y, rotatedCenter.z)
                ).force(surfacePressureSampler.integratedCoefficient(surface.integrated()));
            } else if (surface.synaxis() != null) {
                surfaceForce = surface.synaxis().force(rotatedNormal, bodyPointVelocity);
            } else {
                double pressure = surfacePressureSampler.getPressure(rotatedCenter.x, rotatedCenter.y, rotatedCenter.z);
                // A pressure that is zero, negative, NaN or infinite skips the panel entirely,
                // adding neither force nor torque.
                if (!Double.isFinite(pressure) || pressure <= 0.0) {
                    continue;
                }
                surfaceForce = surfacePressureSampler.force(surface, rotatedCenter, rotatedNormal, bodyPointVelocity, pressure);
            }
            // Torque uses the lever arm from the center of mass, which can differ from the point
            // used for velocity.
            Vector3d leverArm = new Vector3d(rotatedCenter).sub(centerOfMass);
            Vector3d surfaceTorque = leverArm.cross(surfaceForce, new Vector3d());
            force.add(surfaceForce);
            torque.add(surfaceTorque);
        }
        return new Wrench(force, torque);
    }

    /**
     * Evaluates everything for one target angle that doesn't depend on body velocity: rotated
     * pose, both lever arms, the specialized sampler, density and pressure. The returned
     * PreparedEffector can then be called repeatedly with different velocities; the fixed-effector
     * and deferred-motion rules match predict.
     */
    public static PreparedEffector prepare(
            Effector effector,
            double targetAngleDeg,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            boolean instantDeferredResponse
    ) {
        if (effector.minAngleDeg() == effector.currentAngleDeg() && effector.maxAngleDeg() == effector.currentAngleDeg()) {
            targetAngleDeg = effector.currentAngleDeg();
        }
        double angleDeltaRad = Math.toRadians(shortestDegrees(effector.currentAngleDeg(), targetAngleDeg));
        ArrayList<PreparedSurface> surfaces = new ArrayList<>(effector.surfaces().size());
        for (Surface surface : effector.surfaces()) {
            DeferredFlapMotion motion = surface.deferredMotion();
            Vector3d axis = motion == null ? effector.rotationAxis() : new Vector3d(motion.axis().x, motion.axis().y, motion.axis().z);
            Vector3d pivot = motion == null ? effector.rotationAnchor() : new Vector3d(motion.pivot().x, motion.pivot().y, motion.pivot().z);
            double deltaRad = motion == null
                    ? angleDeltaRad
                    : instantDeferredResponse ? 0.0 : Math.toRadians(shortestDegrees(motion.sampledAngleDeg(), targetAngleDeg));
            Vector3d center = rotateAroundAxis(new Vector3d(surface.center()).sub(pivot), axis, deltaRad).add(pivot);
            Vector3d normal = rotateAroundAxis(surface.normal(), axis, deltaRad).normalize();
            PressureSampler sampler = pressureSampler.atAngle(surface, targetAngleDeg);
            // Density is sampled only for integrated panels, and is 0 for the others.
            double density = surface.integrated() == null ? 0.0
                    : sampler.integratedDensity(center.x, center.y, center.z);
            // Pressure is sampled only for panels that use the drag law; integrated and synaxis
            // panels get 0, which the prepared predict never reads for them.
            double pressure = surface.integrated() == null && surface.synaxis() == null
                    ? sampler.getPressure(center.x, center.y, center.z) : 0.0;
            // The velocity arm is measured from velocityRotationPoint and the force arm from
            // centerOfMass, just as predict computes them.
            surfaces.add(new PreparedSurface(surface, center, normal, new Vector3d(center).sub(velocityRotationPoint),
                    new Vector3d(center).sub(centerOfMass), sampler, density, pressure));
        }
        return new PreparedEffector(surfaces);
    }

    /**
     * Cached per-panel state taken from prepare at a single angle.
     */
    private record PreparedSurface(
            Surface surface,
            Vector3d center,
            Vector3d normal,
            Vector3d velocityArm,
            Vector3d forceArm,
            PressureSampler sampler,
            double density,
            double pressure
    ) {
    }

    /**
     * A precomputed effector at a fixed angle that turns body velocities into a wrench, recording
     * the last integrated coefficient used for each panel.
     */
    public static final class PreparedEffector {
        private final List<PreparedSurface> surfaces;
        /**
         * Indexed in parallel with surfaces; entries are written only for integrated panels and
         * only during predict.
         */
        private final double[] lastCoefficients;

        private PreparedEffector(List<PreparedSurface> surfaces) {
            this.surfaces = List.copyOf(surfaces);
            lastCoefficients = new double[surfaces.size()];
        }

        /**
         * Reports whether every integrated panel's sampler still returns the coefficient recorded
         * by the last predict call; other panels are skipped. Double.compare is used so NaN
         * matches NaN and the two signs of zero count as different.
         */
        boolean coefficientsUnchanged() {
            for (int index = 0; index < surfaces.size(); index++) {
                PreparedSurface surface = surfaces.get(index);
                if (surface.surface.integrated() == null) {
                    continue;
                }
                if (Double.compare(
                        lastCoefficients[index],
                        surface.sampler.integratedCoefficient(surface.surface.integrated())
                ) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Recomputes each panel's velocity from the cached arm. The integrated coefficient is read
         * fresh, but density and pressure stay as prepare sampled them.
         */
        public Wrench predict(Vector3d bodyLinearVelocity, Vector3d bodyAngularVelocity) {
            Vector3d force = new Vector3d();
            Vector3d torque = new Vector3d();
            for (int index = 0; index < surfaces.size(); index++) {
                PreparedSurface surface = surfaces.get(index);
                Vector3d velocity = new Vector3d(bodyAngularVelocity).cross(surface.velocityArm, new Vector3d())
                        .add(bodyLinearVelocity);
                Vector3d surfaceForce;
                if (surface.surface.integrated() != null) {
                    // Recording the coefficient here is what lets coefficientsUnchanged detect a
                    // later change in the sampler.
                    double coefficient = surface.sampler.integratedCoefficient(surface.surface.integrated());
                    lastCoefficients[index] = coefficient;
                    surfaceForce = surface.surface.integrated()
                            .sample(surface.normal, velocity, surface.density)
                            .force(coefficient);
                } else if (surface.surface.synaxis() != null) {
                    surfaceForce = surface.surface.synaxis().force(surface.normal, velocity);
                } else {
                    // Same skip rule as predict: a non-positive or non-finite pressure contributes
                    // nothing.
                    if (!Double.isFinite(surface.pressure) || surface.pressure <= 0.0) {
                        continue;
                    }
                    surfaceForce = surface.sampler.force(
                            surface.surface,
                            surface.center,
                            surface.normal,
                            velocity,
                            surface.pressure
                    );
                }
                force.add(surfaceForce);
                // The cached arm is copied before the cross product, since JOML's single-argument
                // cross writes into its receiver.
                torque.add(new Vector3d(surface.forceArm).cross(surfaceForce));
            }
            return new Wrench(force, torque);
        }
    }

    /**
     * Keeps finite, non-negative values, zero included, and substitutes the fallback for anything
     * else.
     */
    private static double sanitizeDragScalar(double configuredValue, double fallback) {
        return Double.isFinite(configuredValue) && configuredValue >= 0.0 ? configuredValue : fallback;
    }

    /**
     * The world position and unit normal of a panel at a candidate angle.
     */
    public record SurfacePose(Vector3d center, Vector3d normal) {
    }

    /**
     * Computes where one panel would sit at a target angle, using its deferred hinge and sampled
     * angle when deferredMotion is set and the effector's hinge and current angle otherwise.
     */
    public static SurfacePose candidatePose(Effector effector, Surface surface, double targetAngleDeg) {
        // Unlike predict, this clamps the target into the effector's range first, so a request for
        // 50 on a -30 to 30 flap gives the pose at 30.
        targetAngleDeg = Math.max(effector.minAngleDeg(), Math.min(effector.maxAngleDeg(), targetAngleDeg));
        DeferredFlapMotion motion = surface.deferredMotion();
        Vector3d axis = motion == null ? effector.rotationAxis()
                : new Vector3d(motion.axis().x, motion.axis().y, motion.axis().z);
        Vector3d pivot = motion == null ? effector.rotationAnchor()
                : new Vector3d(motion.pivot().x, motion.pivot().y, motion.pivot().z);
        // There is no instant-response flag here, so deferred panels always rotate from their
        // sampled angle to the target.
        double deltaRad = Math.toRadians(shortestDegrees(
                motion == null ? effector.currentAngleDeg() : motion.sampledAngleDeg(), targetAngleDeg));
        Vector3d center = rotateAroundAxis(new Vector3d(surface.center()).sub(pivot), axis, deltaRad).add(pivot);
        Vector3d normal = rotateAroundAxis(surface.normal(), axis, deltaRad).normalize();
        return new SurfacePose(center, normal);
    }

    // Rodrigues' rotation formula.
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angleRadians) {
        // The axis must be unit length for the formula to hold. For example, rotating (1,0,0)
        // about (0,0,1) by 90 degrees gives cos 0, sin 1, a zero axis dot and a cross of (0,1,0),
        // so the result is (0,1,0).
        double cosine = Math.cos(angleRadians);
        double sine = Math.sin(angleRadians);
        double axisDot = axis.dot(vector);
        Vector3d axisCross = new Vector3d(axis).cross(vector);
        return new Vector3d(vector)
                .mul(cosine)
                .add(axisCross.mul(sine))
                .fma(axisDot * (1.0 - cosine), axis);
    }

    /**
     * Cost of one candidate during coordinate descent: the weighted squared miss of the summed
     * wrench, plus effort against the neutral wrench, plus change against the preferred wrench,
     * plus a tiny term that favors smaller angles.
     */
    private static double score(
            Vector3d remainingPlusCurrentForce,
            Vector3d remainingPlusCurrentTorque,
            double[] targetForce,
            double[] targetTorque,
            Wrench currentWrench,
            Wrench neutralWrench,
            Wrench preferredWrench,
            double angleDeg,
            Effector effector
    ) {
        double forceX = remainingPlusCurrentForce.x - component(targetForce, 0);
        double forceY = remainingPlusCurrentForce.y - component(targetForce, 1);
        double forceZ = remainingPlusCurrentForce.z - component(targetForce, 2);
        double torqueX = remainingPlusCurrentTorque.x - component(targetTorque, 0);
        double torqueY = remainingPlusCurrentTorque.y - component(targetTorque, 1);
        double torqueZ = remainingPlusCurrentTorque.z - component(targetTorque, 2);
        // The tie-breaker is scaled by the larger limit magnitude, so for a range of -20 to 30 an
        // angle of 15 normalizes to 0.5 and adds 2.5e-7.
        double maxMagnitude = Math.max(Math.abs(effector.minAngleDeg()), Math.abs(effector.maxAngleDeg()));
        double normalizedAngle = maxMagnitude > SCORE_EPSILON ? angleDeg / maxMagnitude : 0.0;
        double tieBreaker = 1.0e-6 * normalizedAngle * normalizedAngle;
        // This term exists only when preferred angles were supplied; in that case preferredWrench
        // is non-null.
        double targetChangePenalty = preferredWrench == null
                ? 0.0
                : TARGET_CHANGE_WEIGHT * controlEffortScore(currentWrench, preferredWrench);
        return weightedError(forceX, forceY, forceZ, torqueX, torqueY, torqueZ)
                + CONTROL_EFFORT_WEIGHT * controlEffortScore(currentWrench, neutralWrench)
                + targetChangePenalty
                + tieBreaker;
    }

    /**
     * Only the weighted squared miss of a wrench against the target, with no effort or change
     * terms; missing or non-finite target components count as zero.
     */
    public static double errorScore(Wrench wrench, double[] targetForce, double[] targetTorque) {
        double forceX = wrench.force().x - component(targetForce, 0);
        double forceY = wrench.force().y - component(targetForce, 1);
        double forceZ = wrench.force().z - component(targetForce, 2);
        double torqueX = wrench.torque().x - component(targetTorque, 0);
        double torqueY = wrench.torque().y - component(targetTorque, 1);
        double torqueZ = wrench.torque().z - component(targetTorque, 2);
        return weightedError(forceX, forceY, forceZ, torqueX, torqueY, torqueZ);
    }

    /**
     * Scores an angle set with no preferred angles, so only the wrench error and the effort terms
     * count.
     */
    public static double solutionScore(
            List<Effector> effectors,
            double[] targetAnglesDeg,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler
    ) {
        return solutionScore(
                effectors,
                targetAnglesDeg,
                targetForce,
                targetTorque,
                bodyLinearVelocity,
                bodyAngularVelocity,
                velocityRotationPoint,
                centerOfMass,
                pressureSampler,
                null
        );
    }

    /**
     * Builds the same per-index predict function that solve uses and scores with it.
     */
    public static double solutionScore(
            List<Effector> effectors,
            double[] targetAnglesDeg,
            double[] targetForce,
            double[] targetTorque,
            Vector3d bodyLinearVelocity,
            Vector3d bodyAngularVelocity,
            Vector3d velocityRotationPoint,
            Vector3d centerOfMass,
            PressureSampler pressureSampler,
            double[] preferredAnglesDeg
    ) {
        return solutionScore(
                effectors,
                targetAnglesDeg,
                targetForce,
                targetTorque,
                (effectorIndex, angleDeg) -> predict(
                        effectors.get(effectorIndex),
                        angleDeg,
                        bodyLinearVelocity,
                        bodyAngularVelocity,
                        velocityRotationPoint,
                        centerOfMass,
                        pressureSampler
                ),
                preferredAnglesDeg
        );
    }

    /**
     * Applies solve's cost terms to a complete angle set. The terms are summed over all effectors
     * at once, and the tie-breaker is left out; an entry missing from targetAnglesDeg uses that
     * effector's current angle.
     */
    public static double solutionScore(
            List<Effector> effectors,
            double[] targetAnglesDeg,
            double[] targetForce,
            double[] targetTorque,
            BiFunction<Integer, Double, Wrench> predictWrench,
            double[] preferredAnglesDeg
    ) {
        Vector3d predictedForce = new Vector3d();
        Vector3d predictedTorque = new Vector3d();
        double controlEffort = 0.0;
        double targetChange = 0.0;
        for (int index = 0; index < effectors.size(); index++) {
            Effector effector = effectors.get(index);
            // Angles are wrapped and clamped to the effector's range, but they are not limited by
            // any step bound.
            double angleDeg = index < targetAnglesDeg.length
                    ? clamp(normalizeDegrees(targetAnglesDeg[index]), effector.minAngleDeg(), effector.maxAngleDeg())
                    : clamp(normalizeDegrees(effector.currentAngleDeg()), effector.minAngleDeg(), effector.maxAngleDeg());
            double neutralAngleDeg = clamp(0.0, effector.minAngleDeg(), effector.maxAngleDeg());
            Wrench wrench = predictWrench.apply(index, angleDeg);
            Wrench neutralWrench = predictWrench.apply(index, neutralAngleDeg);
            predictedForce.add(wrench.force());
            predictedTorque.add(wrench.torque());
            controlEffort += controlEffortScore(wrench, neutralWrench);
            // The preferred angle here is clamped only to the effector's range, the same way as in
            // preferredAngle; no step limit is applied.
            if (preferredAnglesDeg != null) {
                double currentAngleDeg = clamp(normalizeDegrees(effector.currentAngleDeg()), effector.minAngleDeg(), effector.maxAngleDeg());
                double preferredAngleDeg = preferredAngle(preferredAnglesDeg, index, currentAngleDeg, effector);
                Wrench preferredWrench = predictWrench.apply(index, preferredAngleDeg);
                targetChange += controlEffortScore(wrench, preferredWrench);
            }
        }
        // The same weights as score, so a solution can be compared with another angle set on the
        // same scale.
        return errorScore(new Wrench(predictedForce, predictedTorque), targetForce, targetTorque)
                + CONTROL_EFFORT_WEIGHT * controlEffort
                + TARGET_CHANGE_WEIGHT * targetChange;
    }

    /**
     * An inclusive interval of angles in degrees that the solver may search for one effector.
     */
    public record SearchBounds(double min, double max) {
    }

    /**
     * Intersects the effector's range with a window of ±maxStep around both the start and the
     * target angle; if that intersection is empty, only the start window is kept. For example,
     * with range -30 to 30, start 0, target 20 and step 5, the result would be 15 to 5, so it
     * falls back to -5 to 5.
     */
    public static SearchBounds reachableSearchBounds(
            Effector effector,
            double startAngleDeg,
            double targetAngleDeg,
            double maxTargetStepDeg
    ) {
        // A NaN, infinite or negative step disables the limit and returns the full range; the
        // solve overload without a step passes positive infinity.
        if (!Double.isFinite(maxTargetStepDeg) || maxTargetStepDeg < 0.0) {
            return new SearchBounds(effector.minAngleDeg(), effector.maxAngleDeg());
        }
        // Steps above 180 are capped, since no shortest-path move is larger.
        double maxStep = Math.min(180.0, maxTargetStepDeg);
        double lower = Math.max(effector.minAngleDeg(),
                Math.max(startAngleDeg - maxStep, targetAngleDeg - maxStep));
        double upper = Math.min(effector.maxAngleDeg(),
                Math.min(startAngleDeg + maxStep, targetAngleDeg + maxStep));
        // The fallback can't be empty as long as startAngleDeg lies within the effector range,
        // which solve ensures by clamping it.
        if (lower <= upper) {
            return new SearchBounds(lower, upper);
        }
        return new SearchBounds(
                Math.max(effector.minAngleDeg(), startAngleDeg - maxStep),
                Math.min(effector.maxAngleDeg(), startAngleDeg + maxStep)
        );
    }

    /**
     * Uses the supplied preferred angle when it exists and is finite, wrapped into (-180, 180];
     * otherwise it uses the fallback, then clamps the result to the effector range.
     */
    private static double preferredAngle(double[] preferredAnglesDeg, int index, double fallbackAngleDeg, Effector effector) {
        double normalized = preferredAnglesDeg != null
                && index < preferredAnglesDeg.length
                && Double.isFinite(preferredAnglesDeg[index])
                ? normalizeDegrees(preferredAnglesDeg[index])
                : fallbackAngleDeg;
        return clamp(normalized, effector.minAngleDeg(), effector.maxAngleDeg());
    }

    /**
     * Compares wrapped distances to the preferred angle; when they tie within SCORE_EPSILON, the
     * angle with smaller magnitude wins. With preferred 10, candidate 12 beats a best of 6, since
     * the distances are 2 and 4.
     */
    private static boolean closerToPreferred(double candidate, double currentBest, double preferred) {
        double candidateDistance = Math.abs(shortestDegrees(preferred, candidate));
        double bestDistance = Math.abs(shortestDegrees(preferred, currentBest));
        return candidateDistance + SCORE_EPSILON < bestDistance
                || Math.abs(candidateDistance - bestDistance) <= SCORE_EPSILON && Math.abs(candidate) < Math.abs(currentBest);
    }

    /**
     * Weighted squared difference between two wrenches; solve and solutionScore use it against
     * both the neutral wrench and the preferred wrench.
     */
    public static double controlEffortScore(Wrench wrench, Wrench neutralWrench) {
        Vector3d force = new Vector3d(wrench.force()).sub(neutralWrench.force());
        Vector3d torque = new Vector3d(wrench.torque()).sub(neutralWrench.torque());
        return weightedError(force.x, force.y, force.z, torque.x, torque.y, torque.z);
    }

    /**
     * Squared force error plus 16 times the squared torque error; a force miss of (1,0,0) with a
     * torque miss of (0,0,0.5) scores 1 + 16 × 0.25 = 5.
     */
    private static double weightedError(double forceX, double forceY, double forceZ, double torqueX, double torqueY, double torqueZ) {
        return forceX * forceX + forceY * forceY + forceZ * forceZ
                + TORQUE_ERROR_WEIGHT * (torqueX * torqueX + torqueY * torqueY + torqueZ * torqueZ);
    }

    /**
     * A null array, a short array or a non-finite entry gives 0 for that axis, so a null target
     * asks for zero force or torque.
     */
    private static double component(double[] values, int index) {
        return values != null && index < values.length && Double.isFinite(values[index]) ? values[index] : 0.0;
    }

    /**
     * Wraps into (-180, 180]; non-finite input returns 0.
     */
    public static double normalizeDegrees(double angleDeg) {
        if (!Double.isFinite(angleDeg)) {
            return 0.0;
        }
        // Java's % keeps the sign of the dividend, so 190 becomes 190 and then -170, and -540
        // becomes -180 and then 180.
        double normalized = angleDeg % 360.0;
        if (normalized > 180.0) {
            normalized -= 360.0;
        }
        // -180 itself is sent to 180, so the range excludes -180 and each direction has exactly
        // one representation.
        if (normalized <= -180.0) {
            normalized += 360.0;
        }
        return normalized;
    }

    /**
     * The signed shortest rotation from one angle to another, in (-180, 180]; from 170 to -170
     * this gives 20.
     */
    private static double shortestDegrees(double fromDegrees, double toDegrees) {
        return normalizeDegrees(toDegrees - fromDegrees);
    }

    /**
     * Assumes min <= max; if min were greater than max the result would always be min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
