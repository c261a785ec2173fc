/*
 * Optionally links sail aerodynamics to an external wind tunnel mod through reflection, falling
 * back to the plain pressure sampler whenever that mod is missing or incompatible. When the class
 * loads, resolve() looks up that mod's config class and provider-bridge class by name and keeps
 * their static methods in ACCESS, or null when they can't be used. Each capture call then reads
 * the current config values and the registered wind providers, and wraps the given sampler in a
 * SailAerodynamicEnvironment whose wind function sums the providers' outputs at a point. Any
 * reflective or runtime failure logs one warning and returns the sampler unchanged.
 */
package ace.flight.compat.windtunnel;

import ace.flight.physics.SailAerodynamicEnvironment;
import ace.flight.physics.SymmetricSailFlapAllocation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.LoggerFactory;

public final class WindTunnelCompat {
    private WindTunnelCompat() {
    }

    private record Access(Method enabled, Method cap, Method parallel,
            Method directionless, Method providers) {
    }

    private static final Access ACCESS = resolve();
    /**
     * Set once by warn under the class lock, so the warning is logged at most once per class load
     * however many captures fail.
     */
    private static boolean warned;

    private static Access resolve() {
        try {
            // Passing false loads the class without running its static initialisers, so probing
            // for the mod has no side effects.
            Class<?> config = Class.forName("io.github.windtunnel.config.WindTunnelConfig", false,
                    WindTunnelCompat.class.getClassLoader());
            Class<?> bridge = Class.forName("io.github.windtunnel.compat.SableWindProviderBridge", false,
                    WindTunnelCompat.class.getClassLoader());
            return new Access(config.getMethod("quadraticSailAerodynamics"),
                    config.getMethod("normalDragSoftCap"),
                    config.getMethod("parallelDragTuning"),
                    config.getMethod("directionlessDragTuning"),
                    bridge.getMethod("getWindProviders"));
        } catch (ClassNotFoundException absent) {
            // A missing mod is the normal case, so it returns null without logging.
            return null;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            // The mod is present, but a method is missing or linkage failed, so the mismatch is
            // reported once.
            warn(incompatible);
            return null;
        }
    }

    private static synchronized void warn(Throwable failure) {
        if (warned) {
            return;
        }
        warned = true;
        LoggerFactory.getLogger(WindTunnelCompat.class).warn(
                "[FCC] Wind Tunnel aerodynamic prediction unavailable; check compatibility. Using Sable model.",
                failure);
    }

    public static SymmetricSailFlapAllocation.PressureSampler capture(Object level,
            SymmetricSailFlapAllocation.PressureSampler pressure) {
        if (ACCESS == null) {
            return pressure;
        }
        try {
            List<BiFunction<Vector3dc, Object, Vector3dc>> providers = new ArrayList<>();
            // The bridge is read again on every capture, so providers registered after startup are
            // picked up; a non-BiFunction element throws ClassCastException, which is caught
            // below.
            for (Object provider : (Iterable<?>) ACCESS.providers().invoke(null)) {
                providers.add((BiFunction<Vector3dc, Object, Vector3dc>) provider);
            }
            // The second setting is true only when at least one provider exists.
            SailAerodynamicEnvironment.Settings settings =
                    new SailAerodynamicEnvironment.Settings(
                            (Boolean) ACCESS.enabled().invoke(null),
                            !providers.isEmpty(),
                            ((Number) ACCESS.cap().invoke(null)).doubleValue(),
                            ((Number) ACCESS.parallel().invoke(null)).doubleValue(),
                            ((Number) ACCESS.directionless().invoke(null)).doubleValue());
            // The lambda uses this call's provider list and level; with no providers or only null
            // results it returns a zero vector.
            return new SailAerodynamicEnvironment(settings, pressure, point -> {
                Vector3d total = new Vector3d();
                for (BiFunction<Vector3dc, Object, Vector3dc> provider : providers) {
                    Vector3dc value = provider.apply(point, level);
                    if (value != null) {
                        total.add(value);
                    }
                }
                return total;
            });
        } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
            warn(failure);
            return pressure;
        }
    }
}
