/*
 * Records one JSON diagnostic row per native flap control tick and passes it to a logger or
 * another consumer. run and observe put a per-thread Frame in place, fill it reflectively from the
 * tick context and, optionally, from the stepping physics system's clock, then run the native
 * tick. While the tick runs, the static hooks (config, angle, normal, force, pointVelocity,
 * queued) add to the current thread's frame and do nothing when no frame is set. After the tick,
 * even one that threw, the row gets a status summarising force requests and queued impulses and is
 * emitted. The previous frame is then restored, so nested observations unwind.
 */
package ace.flight.neoforge.compat;

import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.LoggerFactory;

public final class SynaxisFlapNativeTrace {
    private SynaxisFlapNativeTrace() {
    }

    /**
     * Frame of the tick being observed on this thread; when it is null, every hook returns without
     * recording.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    /**
     * Caches, per runtime class, the public zero-argument methods by name, so get() can read
     * bean-like properties without repeating the reflective lookup on every tick.
     */
    private static final ClassValue<Map<String, Method>> GETTERS = new ClassValue<>() {
        @Override
        protected Map<String, Method> computeValue(Class<?> type) {
            Map<String, Method> result = new HashMap<>();
            for (Method m : type.getMethods()) {
                if (m.getParameterCount() == 0) {
                    m.trySetAccessible();
                    result.put(m.getName(), m);
                }
            }
            return result;
        }
    };

    /**
     * Throws NoSuchMethodException when the class has no such public no-argument method; like
     * failures inside the call, this reaches safely(), which records it as captureError.
     */
    private static Object get(Object object, String name) throws ReflectiveOperationException {
        Method m = GETTERS.get(object.getClass()).get(name);
        if (m == null) throw new NoSuchMethodException(name);
        return m.invoke(object);
    }

    /**
     * Copies the value so the row keeps it as read; a non-Vector3dc result fails with
     * ClassCastException, which safely() also records.
     */
    private static Vector3d vector(Object object, String name) throws ReflectiveOperationException {
        return new Vector3d((Vector3dc) get(object, name));
    }

    /**
     * Per-tick accumulator: row is the emitted record, queues holds one entry per queued impulse,
     * dt turns impulses into forces, angleReads tells the first angle() call from later ones, and
     * requests counts force() calls.
     */
    static final class Frame {
        final JsonObject row = new JsonObject();
        final JsonArray queues = new JsonArray();
        double dt;
        Vector3d origin;
        Vector3d velocity;
        Vector3d omega;
        Vector3d center;
        Quaterniond orientation;
        int angleReads;
        int requests;
    }

    /**
     * Like Consumer, but lets reflective exceptions escape so safely() can record them.
     */
    @FunctionalInterface
    private interface Capture {
        void accept(Frame frame) throws ReflectiveOperationException;
    }

    /**
     * With diagnostics off, no frame is set, so every hook stays a no-op during the tick.
     */
    public static void run(Object context, Runnable nativeTick) {
        if (!SynaxisFlapDiagnostics.isEnabled()) {
            nativeTick.run();
            return;
        }
        observe(
                context,
                nativeTick,
                row -> LoggerFactory.getLogger(SynaxisFlapNativeTrace.class).info("[SynaxisFlapNative] {}", row),
                true);
    }

    /**
     * The output sink and the clock flag are parameters, so callers can collect rows directly and
     * skip the physics-system lookup.
     */
    static void observe(Object context, Runnable nativeTick, Consumer<JsonObject> output, boolean clock) {
        // The outer frame is saved so that a nested observe on the same thread hands it back
        // afterwards.
        Frame previous = CURRENT.get();
        Frame frame = new Frame();
        CURRENT.set(frame);
        boolean completed = false;
        try {
            // The capture stops at the first failing read; properties added before it stay, and dt
            // keeps 0.0 if timeStep failed, which later suppresses force and torque in
            // decorateQueue.
            safely(f -> {
                f.row.addProperty("schema", 1);
                f.row.addProperty("phase", "synaxis_native_control");
                f.dt = ((Number) get(context, "timeStep")).doubleValue();
                f.row.addProperty("dt", f.dt);
                Object body = get(context, "self");
                Object bodyId = get(body, "bodyId");
                f.row.addProperty("body", String.valueOf(bodyId));
                // structureUuid is added only when the body id has an id() accessor;
                // queued(ServerSubLevel, ...) may overwrite it later.
                if (GETTERS.get(bodyId.getClass()).containsKey("id")) {
                    f.row.addProperty("structureUuid", String.valueOf(get(bodyId, "id")));
                }
                f.row.addProperty("nativeSequence", ((Number) get(body, "sequence")).longValue());
                f.origin = vector(body, "centerOfMassModel");
                f.velocity = vector(body, "velocity");
                f.omega = vector(body, "omega");
                f.orientation = new Quaterniond((Quaterniondc) get(body, "orientation"));
                f.row.add("velocityOriginLocal", json(f.origin));
                f.row.add("positionWorld", json(vector(body, "positionWorld")));
                f.row.add("velocityWorld", json(f.velocity));
                f.row.add("omegaWorld", json(f.omega));
                JsonArray q = new JsonArray();
                q.add(f.orientation.x);
                q.add(f.orientation.y);
                q.add(f.orientation.z);
                q.add(f.orientation.w);
                f.row.add("orientationWorld", q);
            });
            if (clock) safely(f -> {
                SubLevelPhysicsSystem system = SubLevelPhysicsSystem.currentlySteppingSystem;
                f.row.addProperty("clockMatched", system != null);
                if (system == null) return;
                // Clamped so that a zero substep setting cannot make the substep index below
                // collapse.
                int count = Math.max(1, system.getConfig().substepsPerTick);
                double partial = system.getPartialPhysicsTick();
                f.row.addProperty("dimension", system.getLevel().dimension().location().toString());
                f.row.addProperty("gameTick", system.getLevel().getGameTime());
                f.row.addProperty("substeps", count);
                f.row.addProperty("partialPhysicsTick", partial);
                // Substep index is round(partial × count), clamped to [1, count]: with 4 substeps,
                // partial 0.6 gives round(2.4) = 2, and partial 0.0 gives 0, raised to 1.
                f.row.addProperty("substep", Math.max(1, Math.min(count, (int) Math.round(partial * count))));
            });
            // An exception from the native tick still propagates after the finally block has
            // emitted the row.
            nativeTick.run();
            completed = true;
        } finally {
            frame.row.addProperty("nativeTickCompleted", completed);
            frame.row.addProperty("forceRequests", frame.requests);
            frame.row.addProperty("queueSubmissions", frame.queues.size());
            // Status priority: a thrown tick first, then any queued impulse, then forces requested
            // but never queued, else the tick is taken to have returned early.
            frame.row.addProperty("status", !completed ? "native_exception" : frame.queues.size() > 0 ? "queued"
                    : frame.requests > 0 ? "sink_returned_without_queue" : "native_early_return");
            frame.row.add("queues", frame.queues);
            // Sink failures are swallowed so they cannot hide the tick's own exception or break
            // the tick.
            try { output.accept(frame.row); }
            catch (RuntimeException | LinkageError ignored) {}
            finally {
                // Removing rather than setting null keeps no per-thread entry once the outermost
                // observation ends.
                if (previous == null) CURRENT.remove();
                else CURRENT.set(previous);
            }
        }
    }

    private static void safely(Capture capture) {
        Frame f = CURRENT.get();
        if (f == null) return;
        try { capture.accept(f); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            f.row.addProperty("captureError", error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    /**
     * A null config is ignored; flap is the floored centre, so (1.5, -0.2, 3.0) is shown as "1,
     * -1, 3".
     */
    public static void config(Object config) {
        safely(f -> {
            if (config == null) return;
            f.center = vector(config, "flapCenterLocal");
            f.row.add("centerLocal", json(f.center));
            f.row.addProperty("flap", (int) Math.floor(f.center.x) + ", " + (int) Math.floor(f.center.y) + ", " + (int) Math.floor(f.center.z));
            f.row.addProperty("nativeConfigActive", (boolean) get(config, "active"));
            for (String name : new String[]{"offsetDegrees", "lift", "drag"}) {
                f.row.addProperty(name, (Number) get(config, name));
            }
            f.row.addProperty("legacyAerodynamics", (boolean) get(config, "legacyAerodynamics"));
        });
    }

    public static void angle(double value) {
        // The first call is recorded as effectiveAngleDeg; each later call overwrites tiltDeg.
        safely(f -> f.row.addProperty(f.angleReads++ == 0 ? "effectiveAngleDeg" : "tiltDeg", value));
    }

    public static void normal(Vector3dc value) {
        safely(f -> f.row.add("normalWorld", json(value)));
    }

    /**
     * Every call is counted, but the row keeps only the last force and application point.
     */
    public static void force(Vector3dc worldForce, Vector3dc relativePoint) {
        safely(f -> {
            f.requests++;
            f.row.add("nativeForceWorld", json(worldForce));
            f.row.add("nativePointRelativeToVelocityOrigin", json(relativePoint));
        });
    }

    public static void pointVelocity(Vector3dc value) {
        safely(f -> f.row.add("pointVelocityWorld", json(value)));
    }

    /**
     * Lets callers skip building hook arguments when no tick is being observed on this thread.
     */
    public static boolean active() {
        return CURRENT.get() != null;
    }


    /**
     * The queue entry is created before decoration, so it is counted even if reading the body's
     * mass centre or pose fails.
     */
    public static void queued(ServerSubLevel body, Vector3dc point, Vector3dc impulse) {
        JsonObject q = queue(point, impulse);
        if (q == null) return;
        safely(f -> {
            f.row.addProperty("structureUuid", PhysicsStructureIdentity.display(body));
            decorateQueue(f, q, point, impulse,
                    body.getMassTracker().getCenterOfMass(),
                    body.logicalPose().orientation());
        });
    }

    /**
     * Variant for callers that supply the mass centre and rotation directly instead of a
     * sub-level.
     */
    static void queued(Vector3dc point, Vector3dc impulse, Vector3dc com, Quaterniondc rotation) {
        JsonObject q = queue(point, impulse);
        if (q != null) safely(f -> decorateQueue(f, q, point, impulse, com, rotation));
    }

    /**
     * Returns null when no frame is set; otherwise the entry is appended at once, so
     * queueSubmissions includes it.
     */
    private static JsonObject queue(Vector3dc point, Vector3dc impulse) {
        Frame f = CURRENT.get();
        if (f == null) return null;
        JsonObject q = new JsonObject();
        f.queues.add(q);
        q.add("pointLocal", json(point));
        q.add("impulseLocal", json(impulse));
        return q;
    }

    /**
     * Angular impulse is (point − com) × impulse in local space, then rotated to world; point
     * (1,0,0), com origin and impulse (0,1,0) give (0,0,1). Force and torque divide by dt only
     * when it is finite and positive, so an impulse of 2 with dt 0.05 becomes 40.
     */
    private static void decorateQueue(
            Frame f, JsonObject q, Vector3dc point, Vector3dc impulse,
            Vector3dc com, Quaterniondc rotation) {
        q.add("centerOfMassLocal", json(com));
        Vector3d worldImpulse = rotation.transform(new Vector3d(impulse));
        Vector3d angularImpulse = new Vector3d(point).sub(com).cross(impulse);
        q.add("impulseWorld", json(worldImpulse));
        q.add("angularImpulseLocal", json(angularImpulse));
        q.add("angularImpulseWorld", json(rotation.transform(new Vector3d(angularImpulse))));
        if (Double.isFinite(f.dt) && f.dt > 0.0) {
            q.add("forceWorld", json(new Vector3d(worldImpulse).div(f.dt)));
            q.add("torqueWorldAboutMassCenter", json(rotation.transform(new Vector3d(angularImpulse)).div(f.dt)));
        }
    }

    private static JsonArray json(Vector3dc v) {
        JsonArray a = new JsonArray();
        a.add(v.x());
        a.add(v.y());
        a.add(v.z());
        return a;
    }
}
