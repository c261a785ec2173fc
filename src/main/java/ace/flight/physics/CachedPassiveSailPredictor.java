/*
 * Memoizes a wrapped PassiveSailPredictor's wrench, keyed on the exact velocity and angular
 * velocity components, and counts how often the wrapped predictor really runs. predict builds a
 * Motion key and calls through only on a miss. When 128 entries are held, it drops the oldest
 * before storing the new result. forEachContribution is never cached: it passes copies of the
 * inputs straight through.
 */
package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.function.Consumer;

import org.joml.Vector3d;

public final class CachedPassiveSailPredictor implements PassiveSailPredictor {
    /**
     * Record equality compares the doubles component by component, so -0.0 and 0.0 give different
     * keys.
     */
    private record Motion(double vx, double vy, double vz, double wx, double wy, double wz) {}

    private final PassiveSailPredictor nativePredictor;
    private final LinkedHashMap<Motion, SymmetricSailFlapAllocation.Wrench> cache = new LinkedHashMap<>();
    private int evaluations;

    public CachedPassiveSailPredictor(PassiveSailPredictor nativePredictor) {
        this.nativePredictor = nativePredictor;
    }

    public int evaluations() {
        return evaluations;
    }

    @Override
    public SymmetricSailFlapAllocation.Wrench predict(Vector3d velocity, Vector3d omega) {
        Motion key = new Motion(velocity.x, velocity.y, velocity.z, omega.x, omega.y, omega.z);
        var cached = cache.get(key);
        if (cached == null) {
            cached = nativePredictor.predict(new Vector3d(velocity), new Vector3d(omega));
            evaluations++;
            // Lookups do not reorder the map, so the first entry is always the oldest insertion,
            // not the least recently used one.
            if (cache.size() >= 128) cache.pollFirstEntry();
            cache.put(key, cached);
        }
        return new SymmetricSailFlapAllocation.Wrench(cached.force(), cached.torque());
    }

    @Override
    public void forEachContribution(Vector3d velocity, Vector3d omega,
            Consumer<PassiveSailPredictor.Contribution> observer) {
        nativePredictor.forEachContribution(new Vector3d(velocity), new Vector3d(omega), observer);
    }
}
