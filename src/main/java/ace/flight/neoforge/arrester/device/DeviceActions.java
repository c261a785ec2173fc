/*
 * Turns sampled redstone signals and player edits into changes on a shared DeviceState. A toggle
 * edge flips the enabled flag, and a release edge increments the release serial. Edits replace the
 * config atomically and then run the change callback. Direct and native inputs each have their own
 * latch, so the direct one can be reset alone.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.core.DeviceConfig;
import ace.flight.neoforge.arrester.core.PulseLatch;

/** Applies redstone pulses and player edits to the shared device state. */
public final class DeviceActions {
    private final DeviceState state;
    private final Runnable changed;
    private final PulseLatch pulse = new PulseLatch();
    /**
     * Kept apart from pulse so that resetDirectInputs can clear direct inputs without losing the
     * native input's history.
     */
    private final PulseLatch nativePulse = new PulseLatch();

    public DeviceActions(DeviceState state, Runnable changed) {
        this.state = state;
        this.changed = changed;
    }

    /**
     * Passes false for both native inputs, so the native latch samples low on every call through
     * this overload.
     */
    public void sampleRedstone(boolean toggle, boolean release) {
        sampleRedstone(toggle, release, false, false);
    }

    public void sampleRedstone(boolean toggle, boolean release, boolean nativeToggle, boolean nativeRelease) {
        PulseLatch.Edges edges = pulse.sample(toggle, release);
        PulseLatch.Edges nativeEdges = nativePulse.sample(nativeToggle, nativeRelease);
        // Edges from both latches are ORed, so a toggle seen on both sources in the same sample
        // flips the flag only once.
        if (edges.toggle() || nativeEdges.toggle()) state.config.updateAndGet(c -> c.enabled(!c.enabled()));
        if (edges.release() || nativeEdges.release()) {
            state.releaseSerial.incrementAndGet();
        }
    }

    public void resetDirectInputs() {
        pulse.reset();
    }

    public void resetInputs() {
        pulse.reset();
        nativePulse.reset();
    }

    public boolean enable(boolean enabled) {
        // A wire that is not a hook cannot be disabled while captured; the config is left
        // unchanged. Enabling is always accepted.
        if (!state.hook() && !enabled && state.status.captured()) return false;
        state.config.updateAndGet(c -> c.enabled(enabled));
        return true;
    }

    public void edit(String field, String value) {
        // getAndUpdate may run the lambda more than once if another thread changes the config at
        // the same time.
        DeviceConfig before = state.config.getAndUpdate(c -> c.edit(field, value, state.hook()));
        DeviceConfig after = state.config.get();
        // For hooks, any change to the offsets or the length counts as a release; for example,
        // changing length from 2 to 3 increments releaseSerial.
        if (state.hook() && (before.x() != after.x() || before.y() != after.y()
                || before.z() != after.z() || before.length() != after.length()))
            state.releaseSerial.incrementAndGet();
        // Runs after every edit, even one that left the config equal.
        changed.run();
    }
}
