/*
 * Wraps a pressure sampler and a fluid-velocity function and memoises both per sample point, so
 * repeated queries at one point cost one lookup. getPressure, relativeVelocity and force all go
 * through sample. integratedDensity bypasses the cache. Forces come from the static force method,
 * using the held Settings and the cached wind.
 */
package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

/**
 * Pressure sampler that caches pressure and fluid velocity per sample point and
 * computes sail forces from a fixed set of settings.
 */
public final class SailAerodynamicEnvironment implements SymmetricSailFlapAllocation.PressureSampler {
    public record Settings(boolean quadratic, boolean providersPresent,
        double normalSoftCap, double parallelTuning, double directionlessTuning) {
    }

    /**
     * One cached query: the point, its pressure and the fluid velocity there.
     */
    public record AirSample(Vector3d center, double pressure, Vector3d wind) {
    }

    private final Settings settings;
    private final SymmetricSailFlapAllocation.PressureSampler pressure;
    private final Function<Vector3d, Vector3d> fluidVelocity;
    /**
     * Vector3d compares by value, so equal coordinates share one entry; insertion order is the
     * order samples() reports; entries are never removed.
     */
    private final LinkedHashMap<Vector3d, AirSample> samples = new LinkedHashMap<>();

    public SailAerodynamicEnvironment(Settings settings,
        SymmetricSailFlapAllocation.PressureSampler pressure,
        Function<Vector3d, Vector3d> fluidVelocity) {
        this.settings = settings;
        this.pressure = pressure;
        this.fluidVelocity = fluidVelocity;
    }

    public Settings settings() {
        return settings;
    }

    public List<AirSample> samples() {
        return List.copyOf(samples.values());
    }

    /** Whether the block class uses the quadratic drag model. */
    public static boolean quadraticBlock(String blockClassName) {
        // Exact class-name match; any other block uses the linear drag model.
        return "com.simibubi.create.content.contraptions.bearing.SailBlock".equals(blockClassName)
            || "dev.simulated_team.simulated.content.blocks.symmetric_sail.SymmetricSailBlock"
                .equals(blockClassName);
    }

    private AirSample sample(Vector3d frontCenter) {
        AirSample cached = samples.get(frontCenter);
        if (cached != null) {
            return cached;
        }
        // The key is copied, so later changes to the caller's vector cannot move a cached entry.
        Vector3d stableCenter = new Vector3d(frontCenter);
        AirSample sample = new AirSample(
            new Vector3d(stableCenter),
            pressure.getPressure(stableCenter.x, stableCenter.y, stableCenter.z),
            new Vector3d(fluidVelocity.apply(new Vector3d(stableCenter))));
        // Stored under the copied point, so the next query with equal coordinates returns this
        // sample.
        samples.put(stableCenter, sample);
        return sample;
    }

    @Override
    public double getPressure(double x, double y, double z) {
        return sample(new Vector3d(x, y, z)).pressure();
    }

    @Override
    public double integratedDensity(double x, double y, double z) {
        // Delegated on every call, with no caching.
        return pressure.integratedDensity(x, y, z);
    }

    @Override
    public Vector3d relativeVelocity(Vector3d frontCenterWorld, Vector3d bodyPointWorld) {
        // Returns bodyPointWorld minus the cached wind at the front centre.
        return new Vector3d(bodyPointWorld).sub(sample(frontCenterWorld).wind());
    }

    @Override
    public Vector3d force(SymmetricSailFlapAllocation.Surface surface, Vector3d frontCenterWorld,
        Vector3d normalWorld, Vector3d bodyVelocityWorld, double absolutePressure) {
        return force(settings, surface, normalWorld, bodyVelocityWorld,
            absolutePressure, sample(frontCenterWorld).wind());
    }

    /**
     * Drag force on a surface from its velocity relative to the fluid. Quadratic
     * blocks use tuned drag scalars and a soft-capped normal term when the
     * settings enable the quadratic model.
     */
    public static Vector3d force(Settings settings,
        SymmetricSailFlapAllocation.Surface surface, Vector3d normalWorld,
        Vector3d bodyVelocityWorld, double absolutePressure, Vector3d fluidVelocityWorld) {
        // Drag acts on velocity relative to the fluid, so moving with the wind gives no force.
        Vector3d velocity = new Vector3d(bodyVelocityWorld).sub(fluidVelocityWorld);
        double parallel = surface.parallelDragScalar();
        double directionless = surface.directionlessDragScalar();
        if (settings.quadratic() && quadraticBlock(surface.blockClassName())) {
            double speed = velocity.length();
            // The velocity is scaled by its own speed only when providers are present.
            if (settings.providersPresent() && speed > 1.0e-8)
                velocity.mul(speed);
            // With providers present, this grows with speed squared. Example: a soft cap of 2 and
            // a facing of 4 give 1 + 4/4 = 2, halving the tuned parallel scalar.
            double facing = Math.abs(normalWorld.dot(velocity));
            parallel *= settings.parallelTuning()
                / (1.0 + facing / (settings.normalSoftCap() * settings.normalSoftCap()));
            directionless *= settings.directionlessTuning();
        }
        // Returns -p((parallel)(n·v)n + (directionless)v): a normal term against motion through
        // the surface plus a drag against all relative motion.
        return new Vector3d(normalWorld)
            .mul(-absolutePressure * parallel * normalWorld.dot(velocity))
            .fma(-absolutePressure * directionless, velocity);
    }
}
