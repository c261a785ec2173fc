/*
 * Captures one instant of a root body and the bodies joined to it: each member's pose, sampled
 * mass data and velocity, combined into a single composite body expressed in the root's frame with
 * scale dropped (the solver frame). capture validates every member, moves each center of mass and
 * inertia tensor into that frame, accumulates momentum for a mass-weighted velocity and hands the
 * parts to CompositeBodyMath. run publishes the snapshot in a thread-local and applies the
 * composite mass override while an action executes, and current and between let code inside that
 * action find it. The remaining methods convert points, directions, forces, sails and flap
 * geometry between member frames and the solver frame, and currentPhysics reports whether the
 * captured scale and mass data still hold.
 */
package ace.flight.structure;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.compat.pocket.PocketPhysicsCompat;
import ace.flight.compat.weld.WeldDiagnostics;
import ace.flight.physics.CompositeBodyMath;
import ace.flight.physics.DeferredFlapMotion;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.MountedSailGeometry;
import ace.flight.physics.NativeBodyFlapModel;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FlightBodySnapshot {
    /**
     * A frame transform: world = rotation * ((local - pivot) * scale) + position, and local
     * inverts it. With identity rotation, pivot (1,0,0), scale 2 and position (10,0,0), local
     * (2,0,0) maps to world (12,0,0) and back.
     */
    public record Pose(Vector3d position, Vector3d pivot, Quaterniond rotation, double scale) {
        public Pose(final Vector3d position, final Vector3d pivot, final Quaterniond rotation) {
            this(position, pivot, rotation, 1.0);
        }

        /**
         * Inputs are copied so later changes to the caller's vectors cannot alter the pose;
         * non-finite values, a rotation whose squared length is off unit by more than 1e-6 and a
         * non-positive scale are rejected.
         */
        public Pose(final Vector3d position, final Vector3d pivot, final Quaterniond rotation, final double scale) {
            this.position = new Vector3d(position);
            this.pivot = new Vector3d(pivot);
            this.rotation = new Quaterniond(rotation);
            if (!this.position.isFinite()
                    || !this.pivot.isFinite()
                    || !this.rotation.isFinite()
                    || Math.abs(this.rotation.lengthSquared() - 1.0) > 1.0e-6
                    || !Double.isFinite(scale)
                    || scale <= 0.0) throw new IllegalArgumentException("pose");
            this.scale = scale;
        }

        /**
         * Directions pass through world space by rotation only, so scale and translation never
         * apply and the vector's length is preserved.
         */
        public Vector3d vectorTo(final Pose target, final Vector3d vector) {
            return target.rotation.transformInverse(rotation.transform(new Vector3d(vector)));
        }

        /**
         * The center is mapped as a point and up plus every sample vector as directions, while q
         * and mode are copied unchanged; a non-finite result, a near-zero up or a negative q
         * throws, and up is returned normalized.
         */
        public MountedSailGeometry.Snapshot sailTo(
                final Pose target,
                final Vector3d localCenter,
                final Vector3d localUp,
                final IntegratedSailAerodynamics.Sample sample
        ) {
            final var center = target.local(world(localCenter));
            final var up = vectorTo(target, localUp);
            final var mapped = new IntegratedSailAerodynamics.Sample(
                    vectorTo(target, sample.maxLift()),
                    vectorTo(target, sample.baseDrag()),
                    vectorTo(target, sample.dragDirection()),
                    sample.q(),
                    sample.mode(),
                    vectorTo(target, sample.controlDrag())
            );
            if (!center.isFinite()
                    || !up.isFinite()
                    || up.lengthSquared() < 1.0e-12
                    || !mapped.controlDrag().isFinite()
                    || !mapped.maxLift().isFinite()
                    || !mapped.baseDrag().isFinite()
                    || !mapped.dragDirection().isFinite()
                    || !Double.isFinite(mapped.q())
                    || mapped.q() < 0.0) throw new IllegalArgumentException("Invalid welded sail sample");
            return new MountedSailGeometry.Snapshot(center, up.normalize(), mapped);
        }

        /**
         * The anchor, each surface center and each deferred-motion pivot are treated as points of
         * this frame, and the rotation axis, normals and deferred-motion axis as directions, all
         * re-expressed in the target frame. Angles, block data and drag scalars are copied as they
         * are, and a null deferred motion stays null.
         */
        public IFCCFlapBearing.FlapGeometry flapTo(
                final Pose target,
                final IFCCFlapBearing.FlapGeometry geometry
        ) {
            if (geometry == null || !Double.isFinite(geometry.currentAngleDeg()))
                throw new IllegalArgumentException("flap geometry");
            final var axis = normalized(vectorTo(target, vector(geometry.rotationAxis())));
            final var anchor = target.local(world(vector(geometry.rotationAnchor())));
            if (!anchor.isFinite()) throw new IllegalArgumentException("flap anchor");
            final var surfaces = new ArrayList<IFCCFlapBearing.FlapSurface>();
            for (final var surface : geometry.surfaces()) {
                final var center = target.local(world(vector(surface.worldCenter())));
                final var normal = normalized(vectorTo(target, vector(surface.worldNormal())));
                if (!center.isFinite()
                        || !Double.isFinite(surface.parallelDragScalar())
                        || !Double.isFinite(surface.directionlessDragScalar())) {
                    throw new IllegalArgumentException("flap surface");
                }
                surfaces.add(new IFCCFlapBearing.FlapSurface(
                        surface.localPos(),
                        surface.blockId(),
                        vec(center),
                        vec(normal),
                        surface.parallelDragScalar(),
                        surface.directionlessDragScalar(),
                        surface.synaxis(),
                        surface.integrated(),
                        surface.deferredMotion() == null ? null : new DeferredFlapMotion(
                                surface.deferredMotion().sampledAngleDeg(),
                                vec(vectorTo(target, vector(surface.deferredMotion().axis()))),
                                vec(target.local(world(vector(surface.deferredMotion().pivot()))))
                        )
                ));
            }
            return new IFCCFlapBearing.FlapGeometry(geometry.currentAngleDeg(), vec(axis), vec(anchor), surfaces);
        }

        private static Vector3d vector(final Vec3 value) {
            return new Vector3d(value.x, value.y, value.z);
        }

        private static Vec3 vec(final Vector3d value) {
            return new Vec3(value.x, value.y, value.z);
        }

        /**
         * Requires a squared length of at least 1e-12, that is a length of at least 1e-6, before
         * normalizing in place.
         */
        private static Vector3d normalized(final Vector3d value) {
            if (!value.isFinite() || value.lengthSquared() < 1.0e-12)
                throw new IllegalArgumentException("flap direction");
            return value.normalize();
        }

        /**
         * Only the axes rotate; the tensor is not rescaled by either pose's scale.
         */
        public Matrix3d inertiaTo(final Pose target, final Matrix3dc inertia) {
            // Rotates the tensor into the target frame: R * I * R^T
            final var sourceToTarget = new Matrix3d().set(
                    new Quaterniond(target.rotation).invert().mul(rotation)
            );
            return sourceToTarget.mul(inertia, new Matrix3d()).mul(new Matrix3d(sourceToTarget).transpose());
        }

        public Vector3d world(final Vector3d local) {
            return rotation.transform(new Vector3d(local).sub(pivot).mul(scale)).add(position);
        }

        public Vector3d local(final Vector3d world) {
            return rotation.transformInverse(new Vector3d(world).sub(position)).div(scale).add(pivot);
        }
    }

    /**
     * The snapshot active on this thread while run executes; nested runs restore the outer
     * snapshot on exit.
     */
    private static final ThreadLocal<FlightBodySnapshot> CURRENT = new ThreadLocal<>();
    /**
     * Keyed by the member body objects; lookups with a body that was not captured return null, so
     * the conversion methods below throw for non-members.
     */
    private final Map<Object, Pose> poses;
    private final ServerSubLevel root;
    private final FlightPhysicsController.BodyStateOverride mass;
    private final Vector3d velocity;
    private final Map<ServerSubLevel, CompositeBodyMath.Part> members;
    private final Map<ServerSubLevel, NativeBodyFlapModel.Body> airflowBodies;
    private final Map<ServerSubLevel, PocketPhysicsCompat.Sample> physics;
    private final Map<ServerSubLevel, Vector3d> nativeCenters;
    /**
     * The root pose at scale 1, so solver coordinates measure world-sized lengths around the
     * root's pivot and along its axes; composite center, inertia and member parts are all
     * expressed here.
     */
    private final Pose solver;

    private FlightBodySnapshot(
            final ServerSubLevel root,
            final Map<Object, Pose> poses,
            final FlightPhysicsController.BodyStateOverride mass,
            final Vector3d velocity,
            final Map<ServerSubLevel, CompositeBodyMath.Part> members,
            final Map<ServerSubLevel, NativeBodyFlapModel.Body> airflowBodies,
            final Map<ServerSubLevel, PocketPhysicsCompat.Sample> physics,
            final Map<ServerSubLevel, Vector3d> nativeCenters
    ) {
        this.root = root;
        this.poses = Map.copyOf(poses);
        this.mass = mass;
        this.velocity = velocity;
        this.members = Map.copyOf(members);
        this.airflowBodies = Map.copyOf(airflowBodies);
        this.physics = Map.copyOf(physics);
        this.nativeCenters = Map.copyOf(nativeCenters);
        // Rebuilds the solver frame exactly as capture does, so the root must be present in poses.
        final var p = poses.get(root);
        this.solver = new Pose(p.position, p.pivot, p.rotation);
    }

    /**
     * Validates every captured body, converts its mass data into the solver frame and combines the
     * parts; any invalid body, scale, mass, handle or velocity throws IllegalStateException
     * instead of producing a partial snapshot.
     */
    public static FlightBodySnapshot capture(
            final ServerSubLevel root,
            final List<ServerSubLevel> captured,
            final SubLevelPhysicsSystem system
    ) {
        // Duplicates of the same body object are dropped, but two different objects sharing one
        // UUID abort the capture.
        final var unique = new LinkedHashMap<UUID, ServerSubLevel>();
        for (final var body : captured) {
            final var previous = unique.putIfAbsent(body.getUniqueId(), body);
            if (previous != null && previous != body) throw new IllegalStateException("body identity changed");
        }
        // The root must be among the captured bodies as this very object.
        if (unique.get(root.getUniqueId()) != root) throw new IllegalStateException("missing root");
        final var bodies = List.copyOf(unique.values());
        final Map<Object, Pose> poses = new IdentityHashMap<>();
        final Map<ServerSubLevel, PocketPhysicsCompat.Sample> physics = new IdentityHashMap<>();
        for (final var body : bodies) {
            final var pose = body.logicalPose();
            // Only uniform scale is accepted: all three axes must agree within 1e-12 and be
            // positive.
            if (!pose.scale().isFinite()
                    || pose.scale().x <= 0.0
                    || Math.abs(pose.scale().x - pose.scale().y) > 1.0e-12
                    || Math.abs(pose.scale().x - pose.scale().z) > 1.0e-12) {
                throw new IllegalStateException("scale");
            }
            final var sample = PocketPhysicsCompat.sample(body);
            // The sampled scale must match the pose scale, since it becomes the scale of the
            // stored pose.
            if (Math.abs(sample.scale() - pose.scale().x) > 1.0e-12) {
                throw new IllegalStateException("scale changed");
            }
            physics.put(body, sample);
            final var bodyPose = new Pose(
                    new Vector3d(pose.position()),
                    new Vector3d(pose.rotationPoint()),
                    new Quaterniond(pose.orientation()),
                    sample.scale()
            );
            if (!bodyPose.position.isFinite()
                    || !bodyPose.pivot.isFinite()
                    || !bodyPose.rotation.isFinite()
            ) throw new IllegalStateException("pose");
            poses.put(body, bodyPose);
        }
        final Pose rootPose = poses.get(root);
        final var solver = new Pose(rootPose.position, rootPose.pivot, rootPose.rotation);
        final var parts = new ArrayList<CompositeBodyMath.Part>();
        final Map<ServerSubLevel, CompositeBodyMath.Part> members = new LinkedHashMap<>();
        final Map<ServerSubLevel, NativeBodyFlapModel.Body> airflowBodies = new IdentityHashMap<>();
        final Map<ServerSubLevel, Vector3d> nativeCenters = new IdentityHashMap<>();
        final var momentum = new Vector3d();
        double total = 0.0;
        for (final var body : bodies) {
            // Mass data comes from the sample taken above, so mass, center and inertia stay
            // consistent with the stored scale and factors.
            final var data = physics.get(body).mass();
            final double mass = data.getMass();
            if (!Double.isFinite(mass)
                    || mass <= 0.0
                    || data.getCenterOfMass() == null
                    || data.getInertiaTensor() == null) throw new IllegalStateException("mass");
            final Pose pose = poses.get(body);
            // The center stays in the member's own local frame here; actuatorPoint and
            // actuatorPlot measure lever arms from it.
            nativeCenters.put(body, new Vector3d(data.getCenterOfMass()));
            // Member local, then world, then solver frame.
            final var local = solver.local(pose.world(new Vector3d(data.getCenterOfMass())));
            final var inertia = pose.inertiaTo(solver, data.getInertiaTensor());
            final var handle = system.getPhysicsHandle(body);
            if (!handle.isValid() || !local.isFinite() || !inertia.isFinite())
                throw new IllegalStateException("body");
            // Linear and angular velocities are read in world axes and rotated into solver axes
            // for the airflow body.
            final var linear = handle.getLinearVelocity(new Vector3d());
            if (!linear.isFinite()) throw new IllegalStateException("velocity");
            final var angular = handle.getAngularVelocity(new Vector3d());
            airflowBodies.put(body, new NativeBodyFlapModel.Body(
                    body.getUniqueId().toString(),
                    solver.rotation.transformInverse(new Vector3d(linear)),
                    solver.rotation.transformInverse(new Vector3d(angular)),
                    solver.local(pose.world(pose.pivot)),
                    local,
                    inertia,
                    mass
            ));
            // Summing mass times velocity and dividing by total mass at the end gives the
            // mass-weighted linear velocity; 2 kg at (1,0,0) with 1 kg at (4,0,0) gives (6,0,0)/3
            // = (2,0,0).
            momentum.fma(mass, linear);
            total += mass;
            final var part = new CompositeBodyMath.Part(mass, local, inertia);
            parts.add(part);
            members.put(body, part);
        }
        final var combined = CompositeBodyMath.combine(parts).orElseThrow();
        if (!Double.isFinite(total) || !combined.inertiaTensor().isFinite())
            throw new IllegalStateException("mass");
        // The velocity stays in world axes, unlike the solver-axis velocities given to the airflow
        // bodies.
        return new FlightBodySnapshot(
                root,
                poses,
                new FlightPhysicsController.BodyStateOverride(
                        root,
                        combined.mass(),
                        combined.centerOfMass(),
                        combined.inertiaTensor()
                ),
                momentum.div(total),
                members,
                airflowBodies,
                physics,
                nativeCenters
        );
    }

    /**
     * Members are sorted by UUID so repeated reports list them in the same order; each member's
     * center appears both in its own local frame and in the solver frame, and the mass-source
     * label depends on whether any member is scaled.
     */
    public Map<String, Object> diagnostic() {
        final var memberReports = new ArrayList<Map<String, Object>>();
        members.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().getUniqueId()))
                .forEach(entry -> {
                    final var body = entry.getKey();
                    final var part = entry.getValue();
                    final Pose pose = poses.get(body);
                    final Map<String, Object> item = new LinkedHashMap<>();
                    item.put("structureUuid", body.getUniqueId());
                    item.put("mass", part.mass());
                    item.put("centerLocal", WeldDiagnostics.vector(fromSolver(body, part.center())));
                    item.put("centerFcc", WeldDiagnostics.vector(part.center()));
                    item.put("inertiaAtMemberCenterFccRowMajor", WeldDiagnostics.matrix(part.inertia()));
                    item.put("posePositionWorld", WeldDiagnostics.vector(pose.position));
                    item.put("posePivotLocal", WeldDiagnostics.vector(pose.pivot));
                    item.put("scale", pose.scale);
                    item.put("nativeForceFactor", forceFactor(body));
                    item.put("nativeTorqueFactor", physics.get(body).torqueFactor());
                    item.put("orientationWorldXyzw", List.of(
                            pose.rotation.x,
                            pose.rotation.y,
                            pose.rotation.z,
                            pose.rotation.w
                    ));
                    memberReports.add(Map.copyOf(item));
                });
        return Map.of(
                "members", List.copyOf(memberReports),
                "compositeMass", mass.mass(),
                "compositeCenterFcc", WeldDiagnostics.vector(mass.centerOfMass()),
                "compositeCenterWorld", WeldDiagnostics.vector(positionWorld()),
                "compositeInertiaFccRowMajor", WeldDiagnostics.matrix(mass.inertiaTensor()),
                "rawCompositeVelocityWorld", WeldDiagnostics.vector(velocity),
                "massSource", scaled()
                        ? "pym_solver_member_mass_once_including_kinematic_contraptions"
                        : "native_member_mass_once_including_kinematic_contraptions"
        );
    }

    public FlightPhysicsController.BodyStateOverride mass() {
        return mass;
    }

    public NativeBodyFlapModel.Body airflowBody(final Object body) {
        return airflowBodies.get(body);
    }

    /**
     * Returns the active snapshot only when its root is this exact object; any other argument gets
     * null even while a snapshot is active.
     */
    public static FlightBodySnapshot current(final Object root) {
        final var snapshot = CURRENT.get();
        return snapshot != null && snapshot.root == root ? snapshot : null;
    }

    /**
     * Returns the active snapshot only when both bodies are members, so point and vector can be
     * called on it without missing poses.
     */
    public static FlightBodySnapshot between(final Object source, final Object target) {
        final var snapshot = CURRENT.get();
        return snapshot != null && snapshot.poses.containsKey(source) && snapshot.poses.containsKey(target)
                ? snapshot
                : null;
    }

    /**
     * Source local to world to target local, applying both scales and translations.
     */
    public Vector3d point(final Object source, final Object target, final Vector3d local) {
        return poses.get(target).local(poses.get(source).world(local));
    }

    public Vector3d vector(final Object source, final Object target, final Vector3d vector) {
        return poses.get(source).vectorTo(poses.get(target), vector);
    }

    public boolean contains(final Object body) {
        return poses.containsKey(body);
    }

    /**
     * Compares exactly to 1.0, so any non-unit member scale switches the snapshot into scaled
     * mode.
     */
    public boolean scaled() {
        return poses.values().stream().anyMatch(pose -> pose.scale != 1.0);
    }

    /**
     * Returns a copy so callers cannot alter the stored center.
     */
    public Vector3d nativeCenter(final Object body) {
        return new Vector3d(nativeCenters.get(body));
    }

    /**
     * toSolver and fromSolver are inverses of each other through world space.
     */
    public Vector3d toSolver(final Object body, final Vector3d local) {
        return solver.local(poses.get(body).world(local));
    }

    public Vector3d fromSolver(final Object body, final Vector3d solver) {
        return poses.get(body).local(this.solver.world(solver));
    }

    public Vector3d solverWorld(final Vector3d solver) {
        return this.solver.world(solver);
    }

    public double forceFactor(final Object body) {
        return physics.get(body).forceFactor();
    }

    public double torqueFactor(final Object body) {
        return physics.get(body).torqueFactor();
    }

    /**
     * Rotates a solver-axis vector into the member's axes; magnitude is unchanged.
     */
    public Vector3d bodyForce(final Object body, final Vector3d solverForce) {
        return solver.vectorTo(poses.get(body), solverForce);
    }

    public Vector3d commandForce(final Object body, final Vector3d solverForce) {
        // Divides by the member's force factor: a 10 N solver force with factor 2 gives a command
        // of 5 N, and a factor of 0 gives non-finite components.
        return bodyForce(body, solverForce).div(forceFactor(body));
    }

    public Vector3d actuatorPoint(final Object body, final Vector3d local) {
        // Lever arm is rescaled so the native force/torque factors yield the intended torque
        final var nativeArm = new Vector3d(local)
                .sub(nativeCenters.get(body))
                .mul(torqueFactor(body) / forceFactor(body));
        // The arm is taken from the native center in member-local units, since vectorTo ignores
        // scale. With the point 1 unit from the center, torque factor 4 and force factor 2, the
        // arm becomes 2 units, then is rotated into solver axes and placed at the member's
        // solver-frame center.
        return poses.get(body).vectorTo(solver, nativeArm).add(members.get(body).center());
    }

    /**
     * Inverts actuatorPoint: the arm from the member's solver-frame center is rotated into member
     * axes, multiplied by force factor over torque factor and placed at the native center, so a
     * round trip returns the original local point when both factors are non-zero.
     */
    public Vector3d actuatorPlot(final Object body, final Vector3d solverEffectivePoint) {
        final var nativeArm = new Vector3d(solverEffectivePoint)
                .sub(members.get(body).center());
        return solver.vectorTo(poses.get(body), nativeArm)
                .mul(forceFactor(body) / torqueFactor(body))
                .add(nativeCenters.get(body));
    }

    /**
     * Checks every member's current logical scale against the captured one within a distance of
     * 1e-12. Only for scaled snapshots does it resample and require identical scale, factors and
     * mass, with inertia and center matching within 1e-12. Any runtime exception or linkage error
     * during the check counts as stale and yields false.
     */
    public boolean currentPhysics() {
        try {
            final boolean scaled = scaled();
            for (final var member : physics.entrySet()) {
                final var body = member.getKey();
                final var before = member.getValue();
                final var pose = body.logicalPose();
                if (!pose.scale().isFinite()
                        || pose.scale().distanceSquared(
                        before.scale(),
                        before.scale(),
                        before.scale()
                ) > 1.0e-24 ) return false;
                // Unscaled snapshots skip resampling, so their mass data is not compared.
                if (!scaled) continue;
                final var after = PocketPhysicsCompat.sample(body);
                if (before.scale() != after.scale()
                        || before.forceFactor() != after.forceFactor()
                        || before.torqueFactor() != after.torqueFactor()
                        || before.mass().getMass() != after.mass().getMass()
                        || !new Matrix3d(before.mass().getInertiaTensor())
                        .equals(after.mass().getInertiaTensor(), 1.0e-12)
                        || !new Vector3d(before.mass().getCenterOfMass())
                        .equals(after.mass().getCenterOfMass(), 1.0e-12)
                ) return false;
            }
            return true;
        } catch (final RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Both bodies must be members; a missing pose throws before any mapping.
     */
    public MountedSailGeometry.Snapshot sail(
            final Object source,
            final Object target,
            final Vector3d localCenter,
            final Vector3d localUp,
            final IntegratedSailAerodynamics.Sample sample
    ) {
        return poses.get(source).sailTo(poses.get(target), localCenter, localUp, sample);
    }

    public IFCCFlapBearing.FlapGeometry flap(
            final Object source,
            final Object target,
            final IFCCFlapBearing.FlapGeometry geometry
    ) {
        return poses.get(source).flapTo(poses.get(target), geometry);
    }

    public Vector3d pointWorld(final Object body, final Vector3d local) {
        return poses.get(body).world(local);
    }

    /**
     * The composite center of mass, taken from the solver frame into world space.
     */
    public Vector3d positionWorld() {
        return solver.world(mass.centerOfMass());
    }

    public Vector3d rawVelocity() {
        return new Vector3d(velocity);
    }

    /**
     * Moves a torque taken about the composite center to the root member's center: torque_root =
     * torque_composite + (composite center - root center) x force. An offset of (1,0,0) with force
     * (0,10,0) adds (0,0,10).
     */
    public Vector3d torqueAtRoot(final Vector3dc force, final Vector3dc torqueAtComposite) {
        return new Vector3d(mass.centerOfMass())
                .sub(members.get(root).center())
                .cross(force)
                .add(torqueAtComposite);
    }

    /**
     * The snapshot is visible through current and between only while the action runs under the
     * composite mass override; the finally block restores the previous snapshot, or clears the
     * slot, even when the action throws.
     */
    public void run(final Runnable action) {
        final var previous = CURRENT.get();
        CURRENT.set(this);
        try {
            FlightPhysicsController.withBodyStateOverride(root, mass, action);
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
