/*
 * Captures per-thread diagnostics for a solve. begin installs a new snapshot as the thread's
 * active one, remembering any earlier one, and close restores it. The static put and candidate
 * methods write into whichever snapshot is active and do nothing without one. Time spent
 * serializing is accumulated so that clock can report elapsed time with the capture overhead
 * removed.
 */
package ace.flight.physics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class JointSolveSnapshot implements AutoCloseable {
    /**
     * Serializing special floats lets NaN and infinite values in captured data be written instead
     * of raising an error.
     */
    private static final Gson JSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    private static final ThreadLocal<JointSolveSnapshot> ACTIVE = new ThreadLocal<>();
    private final JointSolveSnapshot previous;
    private final JsonObject data = new JsonObject();
    private long captureNanos;
    private JointSolveSnapshot() { previous = ACTIVE.get(); ACTIVE.set(this); data.addProperty("schema", 1); }
    public static JointSolveSnapshot begin() { return new JointSolveSnapshot(); }
    public static boolean active() { return ACTIVE.get() != null; }
    public static void put(String name, Object value) {
        JointSolveSnapshot current = ACTIVE.get(); if (current == null) return;
        long started = System.nanoTime();
        // A serialization failure is stored as name + "CaptureError" rather than propagating into
        // the solve.
        try { current.data.add(name, JSON.toJsonTree(value)); }
        catch (RuntimeException exception) { current.data.addProperty(name + "CaptureError", exception.toString()); }
        finally { current.captureNanos += System.nanoTime() - started; }
    }
    public static void candidate(double[] angles, Object wrench) {
        JointSolveSnapshot current = ACTIVE.get(); if (current == null) return;
        long started = System.nanoTime();
        try {
            JsonArray values = current.data.getAsJsonArray("flapPredictions");
            // The prediction array is created on first use, then each candidate appends one
            // angles/wrench entry.
            if (values == null) { values = new JsonArray(); current.data.add("flapPredictions", values); }
            JsonObject item = new JsonObject();
            item.add("angles", JSON.toJsonTree(angles)); item.add("wrench", JSON.toJsonTree(wrench));
            values.add(item);
        } catch (RuntimeException exception) { current.data.addProperty("candidateCaptureError", exception.toString()); }
        finally { current.captureNanos += System.nanoTime() - started; }
    }
    /**
     * Subtracts the accumulated capture time so timings taken with it exclude diagnostics
     * overhead.
     */
    public static long clock() { JointSolveSnapshot current = ACTIVE.get(); return System.nanoTime() - (current == null ? 0 : current.captureNanos); }
    public String json() {
        // combinedAllocationMs is added only when both timing entries were captured. Calling json
        // again overwrites these derived fields.
        data.addProperty("captureMs", captureNanos / 1_000_000.0);
        if (data.has("planningMs") && data.has("finalAllocationMs"))
            data.addProperty("combinedAllocationMs", data.get("planningMs").getAsDouble()
                    + data.get("finalAllocationMs").getAsDouble());
        return JSON.toJson(data);
    }
    /**
     * Must run on the thread that began the snapshot, in reverse nesting order, for example via
     * try-with-resources.
     */
    @Override public void close() { if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous); }
}
