/*
 * Holds one device's config, release serial and status for access across threads. Config and
 * serial are atomic, status is volatile, and bus release edges are tracked under the object's
 * lock.
 */
package ace.flight.neoforge.arrester.device;

import ace.flight.neoforge.arrester.core.DeviceConfig;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Atomic hot state shared across threads. */
public final class DeviceState {
    private final boolean hook;
    public final AtomicReference<DeviceConfig> config = new AtomicReference<>(DeviceConfig.defaults());
    public final AtomicLong releaseSerial = new AtomicLong();
    public volatile DeviceStatus status = DeviceStatus.IDLE;
    private boolean busReleaseHigh;

    /**
     * The default name depends on whether the device is a hook or a wire.
     */
    public DeviceState(boolean hook) { this.hook = hook; config.set(DeviceConfig.defaults().edit("name", hook ? "tailhook" : "arrester_wire", hook)); }

    /**
     * Only a low-to-high change counts, so the sequence true, true, false, true increments the
     * serial twice.
     */
    public synchronized void acceptBusRelease(boolean high) {
        if (high && !busReleaseHigh) releaseSerial.incrementAndGet();
        busReleaseHigh = high;
    }

    public boolean hook() { return hook; }
}
