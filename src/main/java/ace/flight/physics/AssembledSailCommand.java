/*
 * Keeps per-system step tokens and queued output actions in weakly keyed static maps. Each
 * instance publishes one snapshot of coefficients by position, which readers see only for a
 * matching assembly and step object. beginStep opens a step and a queue, defer adds to that queue,
 * and flush removes and runs it.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class AssembledSailCommand {
    private static final Map<Object, Object> STEPS = new WeakHashMap<>();
    private static final Map<Object, List<Runnable>> OUTPUTS = new WeakHashMap<>();

    public static synchronized void beginStep(Object system) {
        STEPS.put(system, new Object());
        OUTPUTS.put(system, new ArrayList<>());
    }

    public static synchronized Object step(Object system) {
        return STEPS.get(system);
    }

    public static synchronized void defer(Object system, Runnable output) {
        List<Runnable> outputs = OUTPUTS.get(system);
        // Outputs deferred without an open queue, for example after flush, are dropped.
        if (outputs != null) outputs.add(output);
    }

    public static void flush(Object system) {
        List<Runnable> outputs;
        // Only the removal is locked; the actions run outside the lock, so they may call back into
        // these methods.
        synchronized (AssembledSailCommand.class) {
            outputs = OUTPUTS.remove(system);
        }
        if (outputs != null) outputs.forEach(Runnable::run);
    }

    private record Frame(Object assembly, Object step, Map<Long, Double> coefficients) {}

    private volatile Frame frame;

    public boolean publish(Object assembly, Object step, Map<Long, Double> coefficients) {
        // A rejected publish also clears the previous frame, so readers fall back to 1.0 instead
        // of stale values.
        if (assembly == null || step == null) {
            clear();
            return false;
        }
        HashMap<Long, Double> copy = new HashMap<>();
        for (Map.Entry<Long, Double> entry : coefficients.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null
                    || !Double.isFinite(entry.getValue())) {
                clear();
                return false;
            }
            copy.put(entry.getKey(), IntegratedSailAerodynamics.coefficient(entry.getValue()));
        }
        frame = new Frame(assembly, step, Map.copyOf(copy));
        return true;
    }

    public double coefficient(Object assembly, Object step, long localPos, boolean active) {
        Frame current = frame;
        // Assembly and step are compared by identity; positions absent from the frame read as 1.0.
        return active && current != null && step != null && current.assembly == assembly && current.step == step
                ? current.coefficients.getOrDefault(localPos, 1.0) : 1.0;
    }

    public void clear() {
        frame = null;
    }
}
