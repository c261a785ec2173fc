/*
 * Holds a client-side diagnostics toggle with an epoch counter, plus per-window statistics on
 * snapshot arrivals keyed by tick.
 */
package ace.flight.physics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MotionDiagnostics {
    private static volatile boolean clientEnabled;
    private static volatile long clientEpoch;
    private MotionDiagnostics() {}
    public static boolean clientEnabled() { return clientEnabled; }
    public static long clientEpoch() { return clientEpoch; }
    /**
     * The epoch increments on every call, even when the flag is unchanged, so readers can detect
     * any toggle by comparing epochs.
     */
    public static void setClientEnabled(boolean enabled) { clientEnabled = enabled; clientEpoch++; }

    public static final class Arrivals {
        private long lastNanos;
        private boolean received;
        private int latestTick, count, outOfOrder, duplicates, maxTickGap;
        private double maxGapMs;

        /**
         * The first arrival only records. Later ones record the wall gap and classify the tick:
         * lower is out of order, equal is a duplicate, higher updates the largest tick gap. For
         * ticks 5, 8 and 7, the gap is 3, then 7 counts as out of order and the latest tick stays
         * 8.
         */
        public void receive(int tick, long now) {
            if (received) {
                maxGapMs = Math.max(maxGapMs, (now - lastNanos) / 1.0e6);
                if (tick < latestTick) outOfOrder++;
                else if (tick == latestTick) duplicates++;
                else maxTickGap = Math.max(maxTickGap, tick - latestTick);
            }
            if (!received || tick > latestTick) latestTick = tick;
            received = true; lastNanos = now; count++;
        }

        public Map<String, Object> drain(long now) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("received", count);
            data.put("latestSnapshotTick", received ? latestTick : null);
            data.put("lastArrivalAgeMs", received ? Math.max(0L, now - lastNanos) / 1.0e6 : -1.0);
            data.put("maxArrivalGapMs", maxGapMs);
            data.put("maxSnapshotTickGap", maxTickGap);
            data.put("outOfOrder", outOfOrder);
            data.put("duplicates", duplicates);
            // Resets only the window counters. The latest tick, the last arrival time and the
            // received flag survive, so the next window compares its first arrival with the
            // previous one.
            count = 0; outOfOrder = 0; duplicates = 0; maxTickGap = 0; maxGapMs = 0;
            return data;
        }
    }
}
