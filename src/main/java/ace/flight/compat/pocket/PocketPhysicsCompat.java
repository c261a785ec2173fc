/*
 * Reads structure scale, mass and force factors from an optional scaling library through
 * reflection, and keeps physics neutral when that library is absent. LOOKUP is resolved once when
 * the class loads and decides every later path. sample returns a scale, a frozen mass snapshot and
 * force and torque factors. internalForces returns a scope the caller must close, and scaleState
 * reports the current scale and whether resizing has settled. The structure's logical pose scale
 * must be uniform and must agree with the library's scale, otherwise these methods throw.
 */
package ace.flight.compat.pocket;

import ace.flight.structure.RigidConnectionProvider;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class PocketPhysicsCompat {
    /**
     * Used as an absolute tolerance when comparing a scale to 1. It is scaled by max(1, value)
     * when comparing two scales.
     */
    private static final double EPSILON = 1.0e-6D;
    /**
     * Built with this class's own loader during class initialization.
     */
    private static final Lookup LOOKUP = lookup(PocketPhysicsCompat.class.getClassLoader());

    private PocketPhysicsCompat() {
    }

    /**
     * The scale, the mass snapshot to simulate with, and multipliers for applied force and torque.
     */
    public record Sample(double scale, MassData mass, double forceFactor, double torqueFactor) {
    }

    record ScaleState(double scale, boolean settled) {
    }

    /**
     * api is non-null only when availability is AVAILABLE, because lookup passes null in every
     * other case.
     */
    record Lookup(RigidConnectionProvider.Availability availability, Api api) {
    }

    public static Sample sample(ServerSubLevel subLevel) {
        return sample(subLevel, LOOKUP);
    }

    /**
     * Without the library, only an absent library with pose scale 1 yields the neutral sample (1,
     * base mass, 1, 1). Example: ABSENT with pose scale 2.0 throws, and INCOMPATIBLE throws at any
     * scale.
     */
    static Sample sample(ServerSubLevel subLevel, Lookup lookup) {
        double poseScale = poseScale(subLevel);
        MassData base = freeze(subLevel.getMassTracker());
        if (lookup.availability != RigidConnectionProvider.Availability.AVAILABLE) {
            if (Math.abs(poseScale - 1.0D) > EPSILON
                    || lookup.availability == RigidConnectionProvider.Availability.INCOMPATIBLE) {
                throw new IllegalStateException("Pym scale physics API unavailable");
            }
            return new Sample(1.0D, base, 1.0D, 1.0D);
        }
        try {
            Api api = lookup.api;
            double scale = api.scale(subLevel);
            requireScaleMatch(poseScale, scale);
            // The settled query is made through the object returned by the static query accessor,
            // and a structure still resizing is refused rather than sampled mid-change.
            if (!(boolean) api.settled.invoke(api.query.invoke(null), subLevel)) {
                throw new IllegalStateException("Pym structure is resizing");
            }
            double massFloor = (double) api.massFloor.invoke(null, subLevel);
            double inertiaFloor = (double) api.inertiaFloor.invoke(null, subLevel);
            MassData physical = (MassData) api.scaledMass.newInstance(
                    base, scale, massFloor, inertiaFloor);
            double[] factors = (double[]) api.forceFactors.invoke(
                    null, base.getMass(), scale, massFloor);
            // Expects exactly two finite positive values, used as the force factor and then the
            // torque factor.
            if (factors == null || factors.length != 2 || !positive(factors[0])
                    || !positive(factors[1])) {
                throw new IllegalStateException("Invalid Pym force factors");
            }
            // At scale 1 within EPSILON the factors are forced to 1 whatever the library returned.
            boolean nominal = Math.abs(scale - 1.0D) <= EPSILON;
            return new Sample(scale, freeze(physical),
                    nominal ? 1.0D : factors[0], nominal ? 1.0D : factors[1]);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Pym solver state query failed", exception);
        }
    }

    /**
     * With the library absent and pose scale 1 this returns a no-op scope. An incompatible library
     * has a null api and throws here. Otherwise the returned object must be closed by the caller
     * to end the scope.
     */
    public static AutoCloseable internalForces(ServerSubLevel subLevel) {
        if (LOOKUP.availability == RigidConnectionProvider.Availability.ABSENT) {
            if (Math.abs(poseScale(subLevel) - 1.0D) > EPSILON) {
                throw new IllegalStateException("Pym scale physics API unavailable");
            }
            return () -> {
            };
        }
        if (LOOKUP.api == null) {
            throw new IllegalStateException("Incompatible Pym force API");
        }
        try {
            return (AutoCloseable) LOOKUP.api.internal.invoke(null, subLevel);
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Pym force scope failed", exception);
        }
    }

    /**
     * Unlike sample, this has no fallback when the library is absent and always needs the
     * reflected api.
     */
    static ScaleState scaleState(ServerSubLevel subLevel) {
        if (LOOKUP.api == null) {
            throw new IllegalStateException("Pym scale API unavailable");
        }
        try {
            double scale = LOOKUP.api.scale(subLevel);
            requireScaleMatch(poseScale(subLevel), scale);
            return new ScaleState(scale, (boolean) LOOKUP.api.settled.invoke(
                    LOOKUP.api.query.invoke(null), subLevel));
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Pym scale state query failed", exception);
        }
    }

    /**
     * The main class is first probed without initializing it. Not found means ABSENT, and a
     * linkage error means INCOMPATIBLE. Then every required member is looked up, and any failure
     * there also gives INCOMPATIBLE.
     */
    static Lookup lookup(ClassLoader loader) {
        try {
            Class.forName("com.misterblusky9.pym.api.Pym", false, loader);
        } catch (ClassNotFoundException absent) {
            return new Lookup(RigidConnectionProvider.Availability.ABSENT, null);
        } catch (LinkageError broken) {
            return new Lookup(RigidConnectionProvider.Availability.INCOMPATIBLE, null);
        }
        try {
            return new Lookup(RigidConnectionProvider.Availability.AVAILABLE, new Api(loader));
        } catch (ReflectiveOperationException | LinkageError | RuntimeException incompatible) {
            return new Lookup(RigidConnectionProvider.Availability.INCOMPATIBLE, null);
        }
    }

    /**
     * Holds the reflected members. query is a static accessor for a query object, and scale and
     * settled are instance methods called on that object.
     */
    static final class Api {
        final Method query;
        final Method scale;
        final Method settled;
        final Method massFloor;
        final Method inertiaFloor;
        final Method forceFactors;
        final Method internal;
        final Constructor<?> scaledMass;

        Api(ClassLoader loader) throws ReflectiveOperationException {
            Class<?> pym = Class.forName("com.misterblusky9.pym.api.Pym", false, loader);
            Class<?> query = Class.forName(
                    "com.misterblusky9.pym.api.ScaleQuery", false, loader);
            Class<?> coupled = Class.forName(
                    "com.misterblusky9.pym.internal.physics.CoupledMass", false, loader);
            Class<?> scaledMass = Class.forName(
                    "com.misterblusky9.pym.internal.physics.ScaledMassData", false, loader);
            this.query = pym.getMethod("scale");
            this.scale = query.getMethod("ofBody", PhysicsPipelineBody.class);
            this.settled = query.getMethod("isSettled", SubLevel.class);
            this.massFloor = coupled.getMethod("solverFloor", ServerSubLevel.class);
            this.inertiaFloor = coupled.getMethod("solverInertiaFloor", ServerSubLevel.class);
            this.scaledMass = scaledMass.getConstructor(
                    MassData.class, double.class, double.class, double.class);
            this.forceFactors = scaledMass.getMethod("forceFactors",
                    double.class, double.class, double.class);
            this.internal = pym.getMethod("internalForces", ServerSubLevel.class);
            // Reported as a missing method so lookup classifies the library as INCOMPATIBLE.
            if (!AutoCloseable.class.isAssignableFrom(internal.getReturnType())) {
                throw new NoSuchMethodException("Pym internal force scope is not AutoCloseable");
            }
        }

        /**
         * Calls the static accessor again on every use and never caches the query object.
         */
        double scale(ServerSubLevel subLevel) throws ReflectiveOperationException {
            return (double) scale.invoke(query.invoke(null), subLevel);
        }
    }

    /**
     * The logical scale must be finite and positive, and the tolerance grows with its size.
     * Example: pose 2.0 against logical 2.0000015 differs by 1.5e-6, which is within 1e-6 × 2, so
     * it passes.
     */
    private static void requireScaleMatch(double pose, double logical) {
        if (!positive(logical) || Math.abs(pose - logical)
                > EPSILON * Math.max(1.0D, Math.abs(logical))) {
            throw new IllegalStateException("Pym scale and logical pose disagree");
        }
    }

    /**
     * All three axes must be positive and equal within the relative tolerance. Example: (1, 1,
     * 1.00001) differs by 1e-5, which exceeds 1e-6, so it throws.
     */
    private static double poseScale(ServerSubLevel subLevel) {
        Vector3dc scale = subLevel.logicalPose().scale();
        if (scale == null || !positive(scale.x()) || !positive(scale.y()) || !positive(scale.z())
                || Math.abs(scale.x() - scale.y()) > EPSILON * Math.max(1.0D, scale.x())
                || Math.abs(scale.x() - scale.z()) > EPSILON * Math.max(1.0D, scale.x())) {
            throw new IllegalStateException("Unsupported nonuniform structure scale");
        }
        return scale.x();
    }

    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }

    /**
     * Validates the mass data, then copies the centre of mass and inertia tensor into a fixed
     * snapshot. Each getter returns a fresh copy, so callers cannot change the snapshot. The
     * inverse inertia is recomputed on every call.
     */
    private static MassData freeze(MassData source) {
        if (source == null) {
            throw new IllegalStateException("Invalid structure mass data");
        }
        double mass = source.getMass();
        Vector3dc com = source.getCenterOfMass();
        Matrix3dc inertia = source.getInertiaTensor();
        if (!positive(mass) || com == null || inertia == null) {
            throw new IllegalStateException("Invalid structure mass data");
        }
        Vector3d position = new Vector3d(com);
        Matrix3d tensor = new Matrix3d(inertia);
        if (!position.isFinite() || !tensor.isFinite()) {
            throw new IllegalStateException("Nonfinite structure mass data");
        }
        return new MassData() {
            @Override
            public double getMass() {
                return mass;
            }

            public double getInverseMass() {
                return 1.0D / mass;
            }

            @Override
            public Matrix3dc getInertiaTensor() {
                return new Matrix3d(tensor);
            }

            public Matrix3dc getInverseInertiaTensor() {
                return new Matrix3d(tensor).invert();
            }

            @Override
            public Vector3dc getCenterOfMass() {
                return new Vector3d(position);
            }
        };
    }
}
