/*
 * Audits angular momentum across each physics substep of a sub-level and logs one JSON row
 * comparing the observed change with what the allocator predicted and what point impulses were
 * submitted. presence() opts a body in with an empty Frame. beforeActors() captures the start
 * sample, allocation() and pointSubmission() accumulate during the actor phase, and
 * beforeIntegration() checks phase alignment, captures a pre-integration sample and sums the
 * queued point forces. afterIntegration() captures the post sample, logs, and installs a fresh
 * Frame. Every entry point is synchronized on the class and does nothing while
 * SubstepImpulseDiagnostics is disabled.
 */
package ace.flight.physics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

public final class AngularSubstepDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lets NaN and Infinity appear in the logged JSON instead of making serialization fail.
     */
    private static final Gson JSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    /**
     * Weak keys let frames of discarded sub-levels be collected. Being in this map is what opts a
     * body into sampling.
     */
    private static final Map<ServerSubLevel, Frame> FRAMES = new WeakHashMap<>();
    /**
     * Only the first capture error is logged until reset() clears this flag.
     */
    private static boolean failureReported;

    private AngularSubstepDiagnostics() {
    }

    public static synchronized void reset() {
        FRAMES.clear();
        failureReported = false;
    }

    public static synchronized void beforeActors(
            final SubLevelPhysicsSystem system,
            final ServerSubLevel body,
            final RigidBodyHandle handle,
            final double dt) {
        if (!SubstepImpulseDiagnostics.isEnabled()) {
            return;
        }
        // Only bodies registered through presence() are sampled.
        if (!FRAMES.containsKey(body)) {
            return;
        }
        try {
            // A new Frame replaces the current one, so anything accumulated before this point is
            // dropped.
            final Frame frame = new Frame();
            frame.tick = system.getLevel().getGameTime();
            frame.partial = system.getPartialPhysicsTick();
            frame.dt = dt;
            frame.start = capture(body, handle);
            FRAMES.put(body, frame);
        } catch (final Exception ex) {
            // After a failed start capture, the body is dropped and must be registered again
            // through presence().
            FRAMES.remove(body);
            report(ex);
        }
    }

    public static synchronized void presence(final Object body) {
        if (SubstepImpulseDiagnostics.isEnabled() && body instanceof final ServerSubLevel sub) {
            // Keeps an existing frame, so repeated presence calls do not discard data already
            // accumulated.
            FRAMES.computeIfAbsent(sub, ignored -> new Frame());
        }
    }

    public static synchronized void allocation(
            final Object body,
            final Object computer,
            final AllocationResult result,
            final Vector3dc solverCenter,
            final boolean composite,
            final boolean preview,
            final double dt) {
        if (!SubstepImpulseDiagnostics.isEnabled() || !(body instanceof final ServerSubLevel sub)) {
            return;
        }
        final Frame frame = FRAMES.get(sub);
        if (frame == null) {
            return;
        }
        try {
            // The orientation rotates body-frame torques into world space for the impulse sums
            // below.
            final var orientation = AttitudeTargetUtil.getOrientation(sub);
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("computer", computer.toString());
            entry.put("preview", preview);
            entry.put("dt", dt);
            entry.put("compositeSolverBody", composite);
            entry.put("solverCenterBody", new Vector3d(solverCenter));
            entry.put("requestedNetForceBody", result.targetForce().clone());
            entry.put("predictedNetForceBody", result.actualForce().clone());
            entry.put("requestedTorqueBody", result.targetTorque().clone());
            entry.put("predictedTorqueBody", result.actualTorque().clone());
            entry.put("orientation", orientation);
            frame.allocations.add(entry);
            // Preview allocations are listed in the row but left out of the impulse sums and the
            // composite flag.
            if (!preview) {
                // The angular impulse is body torque × dt, rotated to world space. For example,
                // torque (0,0,10) with dt 0.05 gives (0,0,0.5) before rotation.
                frame.predictedAngularImpulseWorld.add(orientation.transform(
                        new Vector3d(result.actualTorque()).mul(dt)));
                frame.requestedAngularImpulseWorld.add(orientation.transform(
                        new Vector3d(result.targetTorque()).mul(dt)));
                frame.composite |= composite;
            }
        } catch (final Exception ex) {
            frame.captureFailed = true;
            report(ex);
        }
    }

    public static synchronized void pointSubmission(
            final Object body,
            final Vector3dc point,
            final Vector3dc impulse,
            final boolean success) {
        if (!SubstepImpulseDiagnostics.isEnabled() || !(body instanceof final ServerSubLevel sub)) {
            return;
        }
        final Frame frame = FRAMES.get(sub);
        if (frame == null) {
            return;
        }
        // Every call counts as an attempt. Failed submissions are counted but add nothing to the
        // submitted impulse.
        frame.attempts++;
        if (!success) {
            frame.failures++;
            return;
        }
        try {
            final Vector3d center = readCenter(sub);
            // Takes the moment of the impulse about the body's current center of mass, then
            // rotates it to world space.
            final Vector3d moment = pointAngularImpulse(point, center, impulse);
            frame.submittedAngularImpulseWorld.add(
                    AttitudeTargetUtil.getOrientation(sub).transform(moment));
            frame.successes++;
        } catch (final Exception ex) {
            frame.captureFailed = true;
            report(ex);
        }
    }

    static synchronized void beforeIntegration(
            final ServerSubLevel body,
            final RigidBodyHandle handle,
            final long tick,
            final int substep,
            final int substeps,
            final double dt,
            final boolean pointTrackingComplete) {
        if (!SubstepImpulseDiagnostics.isEnabled()) {
            return;
        }
        final Frame frame = FRAMES.get(body);
        if (frame == null) {
            return;
        }
        try {
            frame.substep = substep;
            frame.substeps = substeps;
            // The frame is aligned only if start was captured in the same game tick, with the same
            // dt, and with a partial tick of (substep + 1) / substeps. For example, substep 1 of 4
            // needs a partial tick of 0.5.
            frame.phaseMatched = frame.start != null
                    && frame.tick == tick
                    && Math.abs(frame.partial - ((substep + 1.0) / substeps)) < 1.0e-8
                    && Math.abs(frame.dt - dt) < 1.0e-10;
            frame.pre = capture(body, handle);
            frame.pointTrackingComplete = pointTrackingComplete;
            final Vector3d center = readCenter(body);
            // Reached by reflection. A missing method or a result that is not a map throws, which
            // marks the frame as failed.
            final Object groupsObject = body.getClass().getMethod("getQueuedForceGroups").invoke(body);
            if (!(groupsObject instanceof final Map<?, ?> groups)) {
                throw new IllegalStateException("Missing force groups");
            }
            for (final Object value : groups.values()) {
                if (!(value instanceof final QueuedForceGroup group)) {
                    continue;
                }
                for (final QueuedForceGroup.PointForce point : group.getRecordedPointForces()) {
                    // Sums the moment of each recorded point force about the center, rotated by
                    // the pre-integration orientation.
                    frame.recordedPointAngularImpulseWorld.add(frame.pre.orientation().transform(pointAngularImpulse(
                            point.point(), center, point.force()), new Vector3d()));
                    frame.recordedPoints++;
                }
            }
        } catch (final Exception ex) {
            frame.captureFailed = true;
            report(ex);
        }
    }

    static synchronized void afterIntegration(final ServerSubLevel body, final RigidBodyHandle handle) {
        if (!SubstepImpulseDiagnostics.isEnabled()) {
            return;
        }
        final Frame frame = FRAMES.get(body);
        if (frame == null) {
            return;
        }
        try {
            // Without a start or pre sample, with a phase mismatch, or after a failure, only a
            // status line is logged. The finally block still resets the frame.
            if (frame.pre == null || !frame.phaseMatched || frame.captureFailed) {
                LOGGER.info("[SableAngular] structureUuid={} status=warmup_or_capture_gap",
                        PhysicsStructureIdentity.display(body));
                return;
            }
            final Sample post = capture(body, handle);
            // The change over the whole substep, which is split below into an actor phase (start
            // to pre) and an integration phase (pre to post).
            final Vector3d observed = new Vector3d(post.momentumWorld()).sub(frame.start.momentumWorld());
            final Map<String, Object> row = new LinkedHashMap<>();
            row.put("schema", 1);
            row.put("structureUuid", PhysicsStructureIdentity.display(body));
            row.put("gameTick", frame.tick);
            row.put("substep", frame.substep + 1);
            row.put("substeps", frame.substeps);
            row.put("dt", frame.dt);
            row.put("start", frame.start);
            row.put("preIntegration", frame.pre);
            row.put("post", post);
            row.put("allocations", frame.allocations);
            row.put("compositeSolverBody", frame.composite);
            // Checks that inertia and center match to within 1e-8 between start and post. If they
            // do not, the momentum differences also reflect changes in mass properties.
            row.put("massPropertiesStable", frame.start.inertiaBody().equals(post.inertiaBody(), 1.0e-8)
                    && frame.start.centerBody().equals(post.centerBody(), 1.0e-8));
            row.put("observedAngularImpulseWorld", observed);
            row.put("actorPhaseAngularImpulseWorld", new Vector3d(frame.pre.momentumWorld())
                    .sub(frame.start.momentumWorld()));
            row.put("integrationPhaseAngularImpulseWorld", new Vector3d(post.momentumWorld())
                    .sub(frame.pre.momentumWorld()));
            row.put("requestedAngularImpulseWorld", frame.requestedAngularImpulseWorld);
            row.put("predictedAngularImpulseWorld", frame.predictedAngularImpulseWorld);
            row.put("observedMinusPredictedAngularImpulseWorld", new Vector3d(observed)
                    .sub(frame.predictedAngularImpulseWorld));
            row.put("cfcPointSubmittedAngularImpulseWorld", frame.submittedAngularImpulseWorld);
            row.put("cfcPointAttempts", frame.attempts);
            row.put("cfcPointSuccesses", frame.successes);
            row.put("cfcPointFailures", frame.failures);
            row.put("recordedPointCount", frame.recordedPoints);
            row.put("pointTrackingComplete", frame.pointTrackingComplete);
            row.put("recordedPointAngularImpulseWorld", frame.recordedPointAngularImpulseWorld);
            // The part of the observed change that is not explained by the recorded point forces.
            row.put("unrecordedOrConstraintAngularImpulseWorld", new Vector3d(observed)
                    .sub(frame.recordedPointAngularImpulseWorld));
            row.put("recordedScope", "point_force_groups_only");
            LOGGER.info("[SableAngular] {}", JSON.toJson(row));
        } catch (final Exception ex) {
            report(ex);
        } finally {
            // Each substep starts with an empty frame, and the body stays registered even after a
            // gap or an error.
            FRAMES.put(body, new Frame());
        }
    }

    private static Sample capture(final ServerSubLevel body, final RigidBodyHandle handle) throws Exception {
        // Mass-tracker data is read by reflection, and a missing method or wrong type throws to
        // the caller.
        final Object tracker = body.getClass().getMethod("getMassTracker").invoke(body);
        final Object raw = tracker.getClass().getMethod("getInertiaTensor").invoke(tracker);
        if (!(raw instanceof final Matrix3dc matrix)) {
            throw new IllegalStateException("Missing native inertia");
        }
        final Matrix3d inertia = new Matrix3d(matrix);
        // Rejects a non-finite inertia tensor or one whose determinant is zero or negative.
        if (!inertia.isFinite() || inertia.determinant() <= 0.0) {
            throw new IllegalStateException("Invalid native inertia");
        }
        final var q = AttitudeTargetUtil.getOrientation(body);
        final Vector3d omega = handle.getAngularVelocity(new Vector3d());
        return new Sample(q, readCenter(body), inertia, handle.getLinearVelocity(new Vector3d()), omega,
                angularMomentumWorld(inertia, q, omega));
    }

    private static Vector3d readCenter(final ServerSubLevel body) throws Exception {
        final Object tracker = body.getClass().getMethod("getMassTracker").invoke(body);
        final Object raw = tracker.getClass().getMethod("getCenterOfMass").invoke(tracker);
        if (!(raw instanceof final Vector3dc center)) {
            throw new IllegalStateException("Missing native center");
        }
        return new Vector3d(center);
    }

    static Vector3d angularMomentumWorld(
            final Matrix3dc inertiaBody,
            final Quaterniondc orientation,
            final Vector3dc omegaWorld) {
        // L = R·I·(R⁻¹ω): the world angular velocity is rotated into body space, multiplied by the
        // body inertia, and rotated back to world space.
        final Vector3d omegaBody = new Quaterniond(orientation).transformInverse(new Vector3d(omegaWorld));
        return new Quaterniond(orientation).transform(inertiaBody.transform(omegaBody));
    }

    static Vector3d pointAngularImpulse(final Vector3dc point, final Vector3dc center, final Vector3dc impulse) {
        // Computes (point − center) × impulse, the angular impulse about the center.
        return new Vector3d(point).sub(center).cross(impulse);
    }

    private static void report(final Exception ex) {
        if (failureReported) {
            return;
        }
        failureReported = true;
        LOGGER.warn("[SableAngular] status=capture_error type={} message={}",
                ex.getClass().getName(), ex.getMessage());
    }

    /**
     * A snapshot of one body state, with momentum computed from the inertia, orientation and
     * angular velocity captured with it.
     */
    private record Sample(
            Quaterniond orientation,
            Vector3d centerBody,
            Matrix3d inertiaBody,
            Vector3d velocityWorld,
            Vector3d omegaWorld,
            Vector3d momentumWorld) {
    }

    /**
     * Holds the per-substep data that is filled in between beforeActors and afterIntegration and
     * then replaced with a fresh instance.
     */
    private static final class Frame {
        long tick;
        double partial;
        double dt;
        int substep;
        int substeps;
        Sample start;
        Sample pre;
        boolean phaseMatched;
        boolean captureFailed;
        boolean pointTrackingComplete;
        boolean composite;
        int attempts;
        int successes;
        int failures;
        int recordedPoints;
        final List<Map<String, Object>> allocations = new ArrayList<>();
        final Vector3d predictedAngularImpulseWorld = new Vector3d();
        final Vector3d requestedAngularImpulseWorld = new Vector3d();
        final Vector3d submittedAngularImpulseWorld = new Vector3d();
        final Vector3d recordedPointAngularImpulseWorld = new Vector3d();
    }
}
