/*
 * Tracks, on the client, how each sublevel's interpolator is fed and queried. received records
 * packet arrivals, and it is the only place that creates entries. sampled compares each query's
 * requested tick with the newest buffered snapshot. tick writes one report per tracked body at
 * most once per second and then resets the counters. All state is static and guarded by the class
 * lock. epoch() wipes it whenever the client epoch changes, and entries idle for more than 10
 * seconds are dropped.
 */
package ace.flight.client;

import ace.flight.compat.weld.WeldDiagnostics;
import ace.flight.physics.MotionDiagnostics;

import dev.ryanhcode.sable.network.client.ClientSableInterpolationState;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Correlates server arrivals, interpolator queries, and Sable's local clock.
 *
 *  Sample calls are interpolator queries, not render frames. A query after
 *  the newest buffered tick does not by itself prove packet loss. */
public final class SublevelMotionDiagnostics {
    /**
     * One-second reporting interval, in nanoseconds.
     */
    private static final long INTERVAL_NS = 1_000_000_000L;
    /**
     * Keyed by interpolator instance identity, not equals. sampled receives only the interpolator,
     * so it uses the same key.
     */
    private static final Map<SubLevelSnapshotInterpolator, Sample>
            SAMPLES = new IdentityHashMap<>();

    /**
     * Starts at -1, so the first epoch() call resets state unless clientEpoch() is also -1.
     */
    private static long epoch = -1L;
    private static long nextLog;

    private SublevelMotionDiagnostics() {
    }

    /**
     * calls, ahead, capped, empty and maxAhead are per-report counters. bufferSize, requestedTick,
     * transport and bodyStopped keep their last-seen values across reports, and seen drives
     * expiry.
     */
    private static final class Sample {
        final UUID id;
        final String dimension;
        final MotionDiagnostics.Arrivals arrivals = new MotionDiagnostics.Arrivals();
        long seen;
        int calls;
        int ahead;
        int capped;
        int empty;
        int bufferSize;
        double maxAhead;
        double requestedTick;
        String transport;
        boolean bodyStopped;

        Sample(ClientSubLevel body) {
            id = body.getUniqueId();
            dimension = body.getLevel().dimension().location().toString();
        }
    }

    /**
     * Callers must hold the class lock, because this clears shared state.
     */
    private static void epoch() {
        if (epoch != MotionDiagnostics.clientEpoch()) {
            SAMPLES.clear();
            nextLog = 0L;
            epoch = MotionDiagnostics.clientEpoch();
        }
    }

    public static synchronized void received(
            ClientSubLevel body,
            int tick,
            PacketReceiveMode mode
    ) {
        if (!MotionDiagnostics.clientEnabled()) {
            return;
        }
        epoch();
        SubLevelSnapshotInterpolator key = body.getInterpolator();
        Sample sample = SAMPLES.get(key);
        if (sample == null) {
            // At most 256 bodies are tracked. Once the map is full, arrivals for new bodies are
            // ignored until old entries expire in tick.
            if (SAMPLES.size() >= 256) {
                return;
            }
            sample = new Sample(body);
            SAMPLES.put(key, sample);
        }

        sample.seen = System.nanoTime();
        sample.transport = mode.name();
        sample.arrivals.receive(tick, sample.seen);
    }

    public static void sampled(
            SubLevelSnapshotInterpolator interpolator,
            double pointer,
            boolean stopped
    ) {
        if (!MotionDiagnostics.clientEnabled()) {
            return;
        }
        // Inspect the interpolator's buffer rather than render time; the
        // newest retained snapshot tick is the reference point.
        double newest = Double.NEGATIVE_INFINITY;
        int size;
        // The buffer is read under its own monitor, which is released before the class lock is
        // taken, so this method never holds both locks at once.
        synchronized (interpolator.buffer) {
            size = interpolator.buffer.size();
            for (SubLevelSnapshotInterpolator.Snapshot item : interpolator.buffer) {
                newest = Math.max(newest, item.gameTick());
            }
        }

        synchronized (SublevelMotionDiagnostics.class) {
            epoch();
            Sample s = SAMPLES.get(interpolator);
            // Interpolators with no recorded arrival are not tracked.
            if (s == null) {
                return;
            }
            s.seen = System.nanoTime();
            s.calls++;
            s.bufferSize = size;
            s.requestedTick = pointer;
            s.bodyStopped = stopped;
            // With an empty buffer, newest stays at negative infinity, so the ahead comparison is
            // skipped.
            if (size == 0) {
                s.empty++;
                return;
            }

            // Example: pointer 105.4 with newest tick 105 gives 0.4, which counts only as ahead.
            // Pointer 106.5 gives 1.5, which counts as ahead and as capped. A stopped body counts
            // as neither.
            double ahead = pointer - newest;
            s.maxAhead = Math.max(s.maxAhead, ahead);
            if (!stopped && ahead > 0.0) {
                s.ahead++;
            }
            // More than one tick ahead counts as beyond the extrapolation limit.
            if (!stopped && ahead > 1.0) {
                s.capped++;
            }
        }
    }

    /**
     * epoch() runs before the enabled check, so stale data is still cleared while diagnostics are
     * off.
     */
    public static synchronized void tick(ClientSableInterpolationState state) {
        epoch();
        if (!MotionDiagnostics.clientEnabled()) {
            return;
        }
        long now = System.nanoTime();
        if (now < nextLog) {
            return;
        }
        nextLog = now + INTERVAL_NS;
        // Removes bodies that have had no arrival or query for 10 seconds.
        SAMPLES.entrySet().removeIf(e -> now - e.getValue().seen > 10_000_000_000L);

        for (Sample s : SAMPLES.values()) {
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("structureUuid", s.id);
            report.put("dimension", s.dimension);
            report.put("transport", s.transport);
            report.put("arrivals", s.arrivals.drain(now));
            report.put("sampleCalls", s.calls);
            report.put("aheadOfNewestSamples", s.ahead);
            report.put("beyondExtrapolationLimitSamples", s.capped);
            report.put("emptyBufferSamples", s.empty);
            report.put("bufferSize", s.bufferSize);
            report.put("maxAheadTicks", s.maxAhead);
            report.put("lastRequestedTick", s.requestedTick);
            report.put("clockPointer", state.getTickPointer());
            report.put("interpolationDelayTicks", state.getInterpolationDelay());
            report.put("clockStopped", state.isStopped());
            report.put("bodyStopped", s.bodyStopped);
            report.put(
                    "meaning",
                    "interpolator_queries_not_render_frames; gaps_do_not_prove_packet_loss"
            );
            WeldDiagnostics.log("SublevelMotion", report);
            // maxAhead resets to 0 rather than negative infinity, so a reported maximum is never
            // below zero.
            s.calls = 0;
            s.ahead = 0;
            s.capped = 0;
            s.empty = 0;
            s.maxAhead = 0.0;
        }
    }
}
