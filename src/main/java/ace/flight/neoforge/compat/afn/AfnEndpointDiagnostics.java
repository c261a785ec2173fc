/*
 * Keeps a bounded in-memory history of AFN channel endpoints and the calls made on them, and
 * writes it out when a failure is reported. observe wraps an endpoint in ObservedEndpoint and
 * registers a trace in the shared TraceLog. The trace is tagged with a session number, a server
 * tag, the identity, the controller anchor and the calling code path. The wrapper records begin
 * and outcome events for calls that change state, and forwards getters and transmission calls
 * untraced. dumpFailure writes the retained traces to the error log, and forgetServer drops those
 * created under one server instance.
 */
package ace.flight.neoforge.compat.afn;

import ace.flight.navigation.NavigationTerminalDiagnostics;

import com.createafn.api.channel.ChannelEndpoint;
import com.createafn.api.channel.ChannelFrequencyPair;
import com.createafn.api.channel.ChannelIdentity;
import com.createafn.api.channel.ChannelMode;
import com.createafn.api.channel.ChannelReception;
import com.createafn.api.channel.ChannelValue;
import com.createafn.api.channel.LongSignalStatus;
import com.mojang.logging.LogUtils;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

final class AfnEndpointDiagnostics {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Session numbers start at 1 and grow across the whole process, one per newSession call.
     */
    private static final AtomicLong SESSIONS = new AtomicLong();
    /**
     * Holds at most 128 endpoint traces, dropping the oldest first.
     */
    private static final TraceLog HISTORY = new TraceLog(128);

    private AfnEndpointDiagnostics() {
    }

    static long newSession() {
        return SESSIONS.incrementAndGet();
    }

    static ChannelEndpoint observe(ChannelEndpoint delegate, long session, ServerLevel launcher, BlockPos controllerPos) {
        try {
            // The server is tagged by its identity hash in hex, the same form forgetServer
            // computes, so the two must stay in step.
            final String server = Integer.toHexString(System.identityHashCode(launcher.getServer()));
            final String anchor = launcher.dimension().location() + ":" + controllerPos.toShortString();
            final long id = HISTORY.created(session, server, delegate.identity().toString(), anchor, origin());
            return new ObservedEndpoint(delegate, HISTORY, id);
        } catch (final RuntimeException ignored) {
            return delegate;
        }
    }

    static void dumpFailure() {
        LOGGER.error("[AfnEndpointHistory] {}", HISTORY.retention());
        for (final String entry : HISTORY.snapshot()) {
            LOGGER.error("[AfnEndpointHistory] {}", entry);
        }
    }

    static void forgetServer(Object server) {
        HISTORY.forgetServer(Integer.toHexString(System.identityHashCode(server)));
    }

    /**
     * Frames are joined innermost first, as in a.B.c:12 <- a.D.e:40. No matching frame gives
     * unknown, and a walker failure gives unavailable.
     */
    private static String origin() {
        try {
            // Describes the caller by at most ten ace.flight frames outside this class.
            return StackWalker.getInstance().walk(frames -> frames
                .filter(frame -> frame.getClassName().startsWith("ace.flight."))
                .filter(frame -> !frame.getClassName().startsWith(AfnEndpointDiagnostics.class.getName()))
                .limit(10).map(frame -> frame.getClassName() + "." + frame.getMethodName()
                    + ":" + frame.getLineNumber())
                .reduce((deepest, outer) -> deepest + " <- " + outer).orElse("unknown"));
        } catch (final RuntimeException ignored) {
            return "unavailable";
        }
    }

    /**
     * Synchronized, insertion-ordered store of per-handle traces. Handle ids and event ids come
     * from the same sequence counter, so they never collide.
     */
    static final class TraceLog {
        private final int limit;
        private long sequence;
        private long evicted;
        private final LinkedHashMap<Long, HandleTrace> handles = new LinkedHashMap<>();

        TraceLog(int limit) {
            if (limit < 1) {
                throw new IllegalArgumentException("trace limit must be positive");
            }
            this.limit = limit;
        }

        synchronized long created(long session, String server, String identity, String anchor, String origin) {
            final long id = ++sequence;
            handles.put(id, new HandleTrace(id, session, server, identity, anchor, origin));
            // The first key of the LinkedHashMap is the oldest inserted handle. evicted counts the
            // traces lost this way and is reported by retention.
            while (handles.size() > limit) {
                handles.remove(handles.keySet().iterator().next());
                ++evicted;
            }
            // Creation is recorded as the handle's first event from the shared counter, so a
            // handle with id 5 gets event 6.
            event(id, "created", "ok", origin);
            return id;
        }

        synchronized void event(long id, String action, String outcome, String origin) {
            final HandleTrace handle = handles.get(id);
            // Events for handles that were evicted or forgotten are silently dropped.
            if (handle == null) {
                return;
            }
            final long eventId = ++sequence;
            // Keeps only the first event of either long-signal call. Through
            // ObservedEndpoint.call, that is the begin record.
            if (handle.firstLongSignal == null
                && (action.equals("restoreLongSignal") || action.equals("requestLongSignal"))) {
                handle.firstLongSignal = eventId + ":" + action + " @ " + origin;
            }
            handle.recent.addLast(eventId + ":" + action + "=" + outcome + " @ " + origin
                + " time=" + Instant.now());
            // Only the six newest events per handle are kept.
            while (handle.recent.size() > 6) {
                handle.recent.removeFirst();
            }
            // state always holds the latest action and outcome, for example attach=begin while a
            // call is running and attach=ok after it returns.
            handle.state = action + "=" + outcome;
            // Per-event info logging happens only when navigation terminal diagnostics are
            // enabled, while the history is kept regardless.
            if (NavigationTerminalDiagnostics.isEnabled()) {
                LOGGER.info("[AfnEndpoint] event={} session={} handle={} identity={} anchor={} action={} outcome={} origin={}",
                    eventId, handle.session, id, handle.identity, handle.anchor, action, outcome, origin);
            }
        }

        synchronized List<String> snapshot() {
            final List<String> result = new ArrayList<>();
            for (final HandleTrace handle : handles.values()) {
                result.add("session=" + handle.session + " handle=" + handle.id + " server=" + handle.server
                    + " identity=" + handle.identity + " createdAnchor=" + handle.anchor
                    + " createdAt=" + handle.createdAt + " createdOrigin=" + handle.origin
                    + " firstLongSignal=" + handle.firstLongSignal + " state=" + handle.state
                    + " recent=" + handle.recent);
            }
            // Built under the lock and returned as an unmodifiable copy, so callers can log it
            // without holding the monitor.
            return List.copyOf(result);
        }

        synchronized void forgetServer(String server) {
            // Drops every trace created under the given server tag, whatever its age.
            handles.values().removeIf(h -> h.server.equals(server));
        }

        synchronized String retention() {
            return "retainedHandles=" + handles.size() + " limit=" + limit
                + " evictedHandles=" + evicted;
        }

        /**
         * Per-handle record whose state and firstLongSignal start null and are written only under
         * TraceLog's lock. createdAt is fixed when the record is built.
         */
        private static final class HandleTrace {
            final long id;
            final long session;
            final String server;
            final String identity;
            final String anchor;
            final String origin;
            final String createdAt = Instant.now().toString();
            final ArrayDeque<String> recent = new ArrayDeque<>();
            String state;
            String firstLongSignal;

            HandleTrace(long id, long session, String server, String identity, String anchor, String origin) {
                this.id = id;
                this.session = session;
                this.server = server;
                this.identity = identity;
                this.anchor = anchor;
                this.origin = origin;
            }
        }
    }

    /**
     * Delegating endpoint that traces the lifecycle, mode, frequency, move and long-signal change
     * calls. Getters, long-signal status and transmission calls are forwarded without tracing.
     */
    static final class ObservedEndpoint implements ChannelEndpoint {
        private final ChannelEndpoint delegate;
        private final TraceLog history;
        private final long id;

        ObservedEndpoint(ChannelEndpoint delegate, TraceLog history, long id) {
            this.delegate = delegate;
            this.history = history;
            this.id = id;
        }

        /**
         * Recording failures are swallowed, so tracing cannot change how a delegated call behaves.
         */
        private void record(String action, String outcome, String origin) {
            try {
                history.event(id, action, outcome, origin);
            } catch (final RuntimeException ignored) {
            }
        }

        /**
         * Records a begin event, then either the outcome or failed:<exception class>, and rethrows
         * the error unchanged. A LongSignalStatus result is summarised as registered, effective
         * and reason, for example registered:true,effective:false,reason:<reason>.
         */
        private <T> T call(String action, Supplier<T> body) {
            final String origin = AfnEndpointDiagnostics.origin();
            record(action, "begin", origin);
            try {
                final T result = body.get();
                final String outcome = result instanceof LongSignalStatus status
                    ? "registered:" + status.registered() + ",effective:" + status.effective()
                        + ",reason:" + status.reason()
                    : "ok";
                record(action, outcome, origin);
                return result;
            } catch (final RuntimeException | LinkageError error) {
                record(action, "failed:" + error.getClass().getSimpleName(), origin);
                throw error;
            }
        }

        /**
         * Void form of call, so a completed call is recorded with outcome ok.
         */
        private void run(String action, Runnable body) {
            call(action, () -> {
                body.run();
                return null;
            });
        }

        @Override
        public ChannelIdentity identity() {
            return delegate.identity();
        }

        @Override
        public ChannelMode mode() {
            return delegate.mode();
        }

        @Override
        public ChannelFrequencyPair frequencies() {
            return delegate.frequencies();
        }

        @Override
        public boolean configured() {
            return delegate.configured();
        }

        @Override
        public boolean attachmentRequested() {
            return delegate.attachmentRequested();
        }

        @Override
        public boolean attached() {
            return delegate.attached();
        }

        @Override
        public boolean closed() {
            return delegate.closed();
        }

        @Override
        public void attach() {
            run("attach", delegate::attach);
        }

        @Override
        public void detach() {
            run("detach", delegate::detach);
        }

        @Override
        public void close() {
            run("close", delegate::close);
        }

        @Override
        public void setMode(ChannelMode mode) {
            // The mode is part of the action name, so each mode appears as its own action in the
            // trace.
            run("setMode:" + mode, () -> delegate.setMode(mode));
        }

        @Override
        public void setFrequencies(ChannelFrequencyPair frequencies) {
            run("setFrequencies", () -> delegate.setFrequencies(frequencies));
        }

        @Override
        public void moveTo(ServerLevel controllerLevel, BlockPos controllerPos) {
            // Target dimension and position go into the action name, giving moveTo:<dimension>:<x,
            // y, z>.
            run("moveTo:" + controllerLevel.dimension().location() + ":" + controllerPos.toShortString(),
                () -> delegate.moveTo(controllerLevel, controllerPos));
        }

        @Override
        public LongSignalStatus requestLongSignal(ServerPlayer player) {
            return call("requestLongSignal", () -> delegate.requestLongSignal(player));
        }

        @Override
        public LongSignalStatus restoreLongSignal() {
            return call("restoreLongSignal", delegate::restoreLongSignal);
        }

        @Override
        public LongSignalStatus disableLongSignal() {
            return call("disableLongSignal", delegate::disableLongSignal);
        }

        @Override
        public LongSignalStatus longSignalStatus() {
            // Status queries are not traced, unlike the three long-signal changes above.
            return delegate.longSignalStatus();
        }

        @Override
        public void setTransmission(int strength, ChannelValue value) {
            // Transmission updates and reads are forwarded without recording anything.
            delegate.setTransmission(strength, value);
        }

        @Override
        public void setTransmittedStrength(int strength) {
            delegate.setTransmittedStrength(strength);
        }

        @Override
        public void setTransmittedValue(ChannelValue value) {
            delegate.setTransmittedValue(value);
        }

        @Override
        public void clearTransmittedValue() {
            delegate.clearTransmittedValue();
        }

        @Override
        public int transmittedStrength() {
            return delegate.transmittedStrength();
        }

        @Override
        public Optional<ChannelValue> transmittedValue() {
            return delegate.transmittedValue();
        }

        @Override
        public long transmissionRevision() {
            return delegate.transmissionRevision();
        }

        @Override
        public ChannelReception reception() {
            return delegate.reception();
        }
    }
}
